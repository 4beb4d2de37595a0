/*
 * Tests that each settings control stores its value in preferences and passes it on at once to
 * MainPage or StreamController, read by reflection, and that the free version locks them. page
 * holds the currently opened settings view. drag imitates a user dragging a seek bar and letting
 * go, and text reads labels from page.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import org.junit.Test;

public class SettingsPageTest extends AppHost {

	private View page;

	private View settingsPage() {
		click(actionBar(R.id.llLeftActIcon));
		return main.settingsPage.getView();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** the user drags the bar to progress and lets go */
	private void drag(int id, int progress) {
		SeekBar bar = (SeekBar) page.findViewById(id);
		bar.setProgress(progress);
		// The listener is called with fromUser true and then released, as a finger would; the
		// tests expect the value to be stored on release.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onProgressChanged(bar, progress, true);
		listener.onStopTrackingTouch(bar);
	}

	@Test
	public void eachChangeIsStoredAndSentOn() throws Exception {
		IabHelper.answerPaidForTests(true);
		startMain();
		page = settingsPage();
		assertTrue(page.findViewById(R.id.switch_patrol_warning).isEnabled());
		// The defaults: a 20 km radius and a 130 km/h second limit.
		assertEquals("20 km", text(R.id.txt_radius1_value));
		assertEquals("130 km/h", text(R.id.txt_limit2_value));

		// Switching to miles converts and truncates the labels: 20 km gives 12 mi. and 130 km/h
		// gives 80 mph (80.8); MainPage's unit label changes at once.
		click(page.findViewById(R.id.ll_right_unit));
		assertFalse(prefs().getBoolean("is_km_unit", true));
		assertEquals("12 mi.", text(R.id.txt_radius1_value));
		assertEquals("80 mph", text(R.id.txt_limit2_value));
		assertEquals("mph", ((TextView) field(mainPage(), "txtSpeedUnit")).getText().toString());

		click(page.findViewById(R.id.ll_right_warnings));
		assertFalse(prefs().getBoolean("is_international_warn", true));
		assertEquals(false, field(mainPage(), "isInternational"));

		((CompoundButton) page.findViewById(R.id.switch_patrol_warning)).setChecked(false);
		// Unchecking the patrol switch stores false and disables its radius bar.
		assertFalse(prefs().getBoolean("patrol_warn", true));
		assertFalse(page.findViewById(R.id.seek_radius1).isEnabled());

		// Progress 9 stores 10, so the bar is offset by one; 10 km shows as 6 mi. (6.2).
		drag(R.id.seek_radius1, 9);
		assertEquals(10, prefs().getInt("radius_type_1", 0));
		assertEquals(10, field(StreamController.getInstance(), "radiusType1Value"));
		assertEquals("6 mi.", text(R.id.txt_radius1_value));

		// Progress 40 stores 70, an offset of 30; 70 km/h shows as 43 mph (43.5).
		drag(R.id.seek_limit1, 40);
		assertEquals(70, prefs().getInt("speed1_value", 0));
		assertEquals(70, field(mainPage(), "speed1Value"));
		assertEquals("43 mph", text(R.id.txt_limit1_value));

		((CompoundButton) page.findViewById(R.id.switch_limit2)).setChecked(false);
		assertFalse(prefs().getBoolean("speed_limit2_enable", true));
		assertEquals(false, field(mainPage(), "isSpeed2Limit"));

		// The volume bar has no offset: 30 stores 30.
		drag(R.id.seek_sound, 30);
		assertEquals(30, prefs().getInt("volume_value", 0));
		assertEquals("30 %", text(R.id.txt_volume_value));

		// opened again, the bars stand where they were left: touching them keeps the values
		click(actionBar(R.id.llLeftActIcon));
		// Reopening loads the stored values back into the bars, so releasing without moving must
		// save the same 10, 70 and 30 rather than reset them.
		page = settingsPage();
		for (int id : new int[] { R.id.seek_radius1, R.id.seek_limit1, R.id.seek_sound }) {
			SeekBar bar = (SeekBar) page.findViewById(id);
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		}
		assertEquals(10, prefs().getInt("radius_type_1", 0));
		assertEquals(70, prefs().getInt("speed1_value", 0));
		assertEquals(30, prefs().getInt("volume_value", 0));
	}

	@Test
	public void freeVersionDisablesControlsUnderTheBanner() {
		startMain();
		page = settingsPage();
		LinearLayout container = (LinearLayout) page.findViewById(R.id.llMainContainer);
		// The free page has six children, the first tagged itsAllInside, shows the price, and
		// disables every control below.
		assertEquals(6, container.getChildCount());
		assertEquals("itsAllInside", container.getChildAt(0).getTag());
		assertEquals("0,99 €", text(R.id.txtPrice));
		assertFalse(page.findViewById(R.id.switch_patrol_warning).isEnabled());
		assertFalse(page.findViewById(R.id.seek_limit1).isEnabled());
		assertFalse(page.findViewById(R.id.ll_right_unit).isEnabled());
	}
}
