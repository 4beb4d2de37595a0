/*
 * Runs the app from the splash activity through its first event load. It then prints the title,
 * the map's markers with icon names and positions, and the events on the radar view. It uses
 * AppHost's server and resets but asserts nothing, apart from waitFor's time limit.
 */
package com.zalnomex.roadradar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.zalnomex.data_structures.EventDataStruct;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the app as its users start it, from the launcher's FirstTimeActivity, with
 * Robolectric as the device and the replacement server as the internet. Prints what the main page
 * shows once the first events came. Not a test: run with -Dtest=AppStart.
 */
public class AppStart extends AppHost {

	@Test
	public void start() throws Exception {
		FirstTimeActivity splash = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		// Gives the splash window focus, then advances the clock so work it scheduled can run.
		splash.onWindowFocusChanged(true);
		tick();
		// Robolectric records the intent the splash started instead of opening the activity, so
		// MainActivity is built from that intent here.
		Intent next = shadowOf(splash).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		tick();
		fix(48.144156, 17.11283, 0);
		tick();
		waitFor(() -> !MainActivity.firstTimeLoadData);
		idle();

		System.out.println("== " + ((TextView) main.getSupportActionBar().getCustomView()
				.findViewById(R.id.program_title)).getText());
		SupportMapFragment map = (SupportMapFragment) main.mainPage.getChildFragmentManager()
				.findFragmentById(R.id.ll_map_wrapper);
		System.out.println("map: " + map.getExtendedMap().getMarkers().size() + " events");
		for (Marker marker : map.getExtendedMap().getMarkers())
			System.out.println("  " + main.getResources().getResourceEntryName(marker.getIcon().getResourceId())
					+ " at " + marker.getPosition());
		RelativeLayout radar = (RelativeLayout) main.findViewById(R.id.llRadar);
		System.out.println("radar: " + radar.getChildCount() + " events within 20 km");
		for (int i = 0; i < radar.getChildCount(); i++) {
			// Each radar child carries its EventDataStruct as the view tag.
			EventDataStruct event = (EventDataStruct) radar.getChildAt(i).getTag();
			System.out.println("  type " + event.getType() + ", " + ConvertHelper.round(event.getDistance(), 1) + " km");
		}
	}
}
