/*
 * Two static helpers: decimal rounding for distances shown in the UI, and release of a view tree's
 * drawables and children when a page is destroyed.
 */
package com.zalnomex.roadradar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConvertHelper {

	/** Rounds half up to the given number of decimal places: round(2.345, 1) is 2.3. */
	public static double round(double value, int places) {
		// BigDecimal(double) keeps the exact binary value, so 0.15, stored slightly below, rounds
		// to 0.1.
		return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** Frees a page's view tree: background callbacks cleared and every ViewGroup emptied. */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so lists keep their rows; their children are
			// still unbound by the loop above.
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}
}
