/*
 * Fragment that inflates the about layout, fills its version field from the installed package's
 * versionName, and frees its view tree when destroyed.
 */
package com.zalnomex.roadradar;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The about page: the app's name and version.
 */
public class AboutPage extends SherlockFragment {

	private String tag = "AboutPage";
	/**
	 * Read when the fragment is constructed, so MainActivity must already have stored itself in
	 * WsdApp.
	 */
	private MainActivity content = WsdApp.mainActivity;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.about_page, container, false);

		TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);
		try {
			txtVersion.setText(content.getPackageManager()
					.getPackageInfo(content.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version text keeps whatever the layout gives it.
			Log.d(tag, "no version: " + e.getMessage());
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy() called");
		// Only the tree under llAboutPage is released.
		ConvertHelper.unbindDrawables(view.findViewById(R.id.llAboutPage));
	}
}
