/*
 * SupportMapFragment that sends what 1 to its callback from onActivityCreated, only if
 * getExtendedMap() is already non-null there; otherwise this class sends nothing.
 */
package com.zalnomex.roadradar;

import android.os.Bundle;
import android.os.Handler;

import com.androidmapsextensions.SupportMapFragment;

/**
 * The map fragment of the main page: calls back once its map exists, so the page can take
 * getExtendedMap().
 */
public class WsdSupportMapFragment extends SupportMapFragment {
	private final int MAP_READY = 1;
	private Handler.Callback cb;

	public WsdSupportMapFragment(Handler.Callback cb) {
		this.cb = cb;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (cb != null && getExtendedMap() != null)
			cb.handleMessage(new Handler().obtainMessage(MAP_READY));
	}
}
