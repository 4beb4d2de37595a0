/*
 * Queues road-event alerts and shows them one at a time as full-screen dialogs with an icon,
 * background colour and sound chosen by event type. Batches arrive as OBTAIN_ONLY_NEW_FULL_EVENTS
 * messages in handleMessage, which appends them to dialogsQueue and, when no dialog is up, posts
 * MSG_UPDATE_TIMER to mHandler. Each MSG_UPDATE_TIMER runs goNextDialog, which advances actDialog
 * and calls showNotification; cancelling a dialog posts the next MSG_UPDATE_TIMER after 500 ms, so
 * the queue is walked in order until it runs out and is cleared.
 */
package com.zalnomex.roadradar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnomex.data_structures.EventDataStruct;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager implements Handler.Callback {
	
	private final int OBTAIN_ONLY_NEW_FULL_EVENTS = 18;
	private final int MSG_UPDATE_TIMER = 111;
	
	private MainActivity content;
	private SharedPreferences settings;
	private NotificationManager mNotificationManager;
	private String tag = "NotificationManager";
	private String stringDistanceUnit = "KM";
	List<EventDataStruct> dialogsQueue = new ArrayList<EventDataStruct>();
	int dialogsCount = 0;
	/**
	 * -1 means no dialog is showing; otherwise it indexes dialogsQueue.
	 */
	int actDialog = -1;
	private MediaPlayer mp;
	float ratio = 1f;
	private Dialog dialogNotifiEvent;
	
	public NotificationManager() {
		content = WsdApp.mainActivity;
		this.settings = content.getSharedPreferences("wsd_user_settings", Context.MODE_PRIVATE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(tag, "handleMessage, what:" + msg.what);
		switch(msg.what) {
		
		case OBTAIN_ONLY_NEW_FULL_EVENTS:
			// A false is_km_unit switches to the 0.62137 ratio and the MH label; the default true
			// keeps kilometres. The setting is read again for every batch.
			if (!settings.getBoolean("is_km_unit", true))	{
				ratio = 0.62137f;
				stringDistanceUnit = "MH";
			} else {	// set back to kilometres
				ratio = 1f;
				stringDistanceUnit = "KM";
			}
			// msg.obj must be a List<EventDataStruct>; the cast is unchecked. Events are appended
			// and dialogsCount refreshed, so a batch arriving while a dialog is showing is reached
			// by the walk already under way.
			dialogsQueue.addAll((List<EventDataStruct>) msg.obj);
			dialogsCount = dialogsQueue.size();
			// Starting the walk only when actDialog is -1 keeps two dialogs from being shown at
			// once.
			if (dialogsCount > 0 && actDialog == -1)	mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
			break;
		}
		
		
		return false;
	}
	
	private void startQueue() {
		
	}
	
	private void goNextDialog() {
		// With two queued events: -1 becomes 0 and shows the first; after its cancel, 1 shows the
		// second; then 2 exceeds dialogsCount - 1 = 1, so the index resets and the queue empties.
		actDialog++;
		if (actDialog <= dialogsCount - 1) {
			showNotification();
		} else {
			actDialog = -1;
			dialogsQueue.clear();
		}
	}
	
	private void showNotification() {

		dialogNotifiEvent = new Dialog(content, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialogNotifiEvent.setContentView(R.layout.notification_dialog);
		// Cancelling, by tapping the layout or pressing back, drives the queue forward; the 500 ms
		// delay spaces consecutive alerts.
		dialogNotifiEvent.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				Log.d(tag, "dialogCanceled()");
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 500);
				
			}
		});
		

		Window window = dialogNotifiEvent.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);	

		TextView textDistance = (TextView)dialogNotifiEvent.findViewById(R.id.txtDistance);
		// Distance is rounded to one decimal and followed by the unit label chosen in
		// handleMessage.
		textDistance.setText(ConvertHelper.round(dialogsQueue.get(actDialog).getDistance(), 1) + " " + stringDistanceUnit);
		TextView textStreet = (TextView)dialogNotifiEvent.findViewById(R.id.txtStreet);
		textStreet.setText(dialogsQueue.get(actDialog).getStreet());
		TextView textCity = (TextView)dialogNotifiEvent.findViewById(R.id.txtCity);
		textCity.setText(dialogsQueue.get(actDialog).getCity());
		int resIcon = 0;
		int resColorBg = 0;
		int resSound = 0;
		Resources res = content.getResources();
		// event type codes: 5 static radar, 8 patrol, 9 accident, 10 radar, 11 congestion, 12 limit
		switch (dialogsQueue.get(actDialog).getType()) {
		case 9:
			resSound = R.raw.accident;
			resIcon = R.drawable.alert_nehoda_2x;
			resColorBg = res.getColor(R.color.bg_wsd_red);
			break;
		
		case 10:
			resSound = R.raw.radar;
			resIcon = R.drawable.alert_radar_2x;
			resColorBg = res.getColor(R.color.bg_wsd_violet);
			break;
			
		case 5:
			resSound = R.raw.radar;
			resIcon = R.drawable.alert_radar_staticky_2x;
			resColorBg = res.getColor(R.color.bg_wsd_violet);
			break;
		
		case 11:
			resSound = R.raw.congestion;
			resIcon = R.drawable.alert_zapcha_2x;
			resColorBg = res.getColor(R.color.bg_wsd_orange);
			break;
		
		case 8:
			resSound = R.raw.patrol;
			resIcon = R.drawable.alert_hliadka_2x;
			resColorBg = res.getColor(R.color.bg_wsd_blue);
			break;
		
		case 12:									
			resSound = R.raw.audio;		
			resIcon = R.drawable.alert_obmedzenie_2x;
			resColorBg = res.getColor(R.color.bg_wsd_green);
			break;
		}						
		ImageView imgTypeEvent = (ImageView)dialogNotifiEvent.findViewById(R.id.imgTypeEvent);
		imgTypeEvent.setImageResource(resIcon);
		RelativeLayout rlDialogNotifiEvent = (RelativeLayout)dialogNotifiEvent.findViewById(R.id.rlNotificationDialog);
		rlDialogNotifiEvent.setBackgroundColor(resColorBg);
		rlDialogNotifiEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogNotifiEvent.cancel();
			}
		});
		// Only one MediaPlayer is held: the previous alert's player is released before a new one
		// is created.
		if (mp != null)	// the sound of the alert before
			mp.release();
		mp = MediaPlayer.create(content, resSound);
		mp.start();
		dialogNotifiEvent.show();
	}
	
	/**
	 * Built without a Looper argument, this Handler is bound to the looper of the thread that
	 * constructs the manager, so goNextDialog and the dialogs run there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_TIMER:
				goNextDialog();
				break;
			}
		}
	};

}
