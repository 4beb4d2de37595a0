/*
 * ScrollView that compares each new vertical offset with the old one and sends the direction to a
 * Handler.Callback. It remembers the last direction sent, so repeats are dropped.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its callback which way the user scrolls: what 19 (show up) while
 * scrolling down the content, what 20 (show down) while scrolling back up. Sent once per change
 * of direction.
 */
public class CustomScrollView extends ScrollView {
	private final int SHOW_UP = 19;
	private final int SHOW_DOWN = 20;

	private Handler.Callback cb;
	/**
	 * 0 matches neither direction, so the first real scroll always sends.
	 */
	private int lastSent = 0;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Handler.Callback cb) {
		this.cb = cb;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (cb == null || t == oldt)
			return;
		// Example: offset 100 to 140 sends 19; 140 to 180 sends nothing; 180 to 150 sends 20.
		int what = t > oldt ? SHOW_UP : SHOW_DOWN;
		if (what != lastSent) {
			lastSent = what;
			cb.handleMessage(new Handler().obtainMessage(what));
		}
	}
}
