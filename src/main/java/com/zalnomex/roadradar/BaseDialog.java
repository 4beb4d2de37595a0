/*
 * Dialog fragment whose title and message come from string resources passed to the constructor. OK
 * either starts the given settings action for result on the host activity, whose onActivityResult
 * then sees requestCode, or just closes. Cancel, when shown, reports to the Handler.Callback and
 * closes. The callback never hears about OK.
 */
package com.zalnomex.roadradar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A title, a message, OK and Cancel. With a settings action, OK opens that settings screen for
 * result through the activity; without one it just closes. Cancel sends what 100 to the callback.
 */
public class BaseDialog extends DialogFragment {
	/**
	 * The what value of the message that Cancel hands to cb.
	 */
	private final int CANCEL_CLICKED = 100;

	private String tag = "BaseDialog";
	private Handler.Callback cb;
	private int titleRes;
	private int messageRes;
	private String settingsAction;
	private int requestCode;
	/**
	 * False hides Cancel with GONE, so it takes no room and OK is the only way out.
	 */
	private boolean showCancel;

	public BaseDialog(Handler.Callback cb, int titleRes, int messageRes, String settingsAction,
			int requestCode, boolean showCancel) {
		this.cb = cb;
		this.titleRes = titleRes;
		this.messageRes = messageRes;
		this.settingsAction = settingsAction;
		this.requestCode = requestCode;
		this.showCancel = showCancel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the window's own title bar before content is added; txtDialogTitle in the layout
		// shows the title instead.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.base_dialog, container, false);

		((TextView) view.findViewById(R.id.txtDialogTitle)).setText(titleRes);
		((TextView) view.findViewById(R.id.txtDialogMessage)).setText(messageRes);

		((Button) view.findViewById(R.id.btnDialogOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "OK clicked, action:" + settingsAction);
				if (settingsAction != null) {
					// through the activity, so that its onActivityResult gets requestCode unchanged
					getActivity().startActivityForResult(new Intent(settingsAction), requestCode);
				}
				dismiss();
			}
		});

		Button btnCancel = (Button) view.findViewById(R.id.btnDialogCancel);
		btnCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "Cancel clicked");
				// handleMessage is called directly, not posted, so cb runs before dismiss(); the
				// Handler only builds the Message.
				cb.handleMessage(new Handler().obtainMessage(CANCEL_CLICKED));
				dismiss();
			}
		});
		return view;
	}
}
