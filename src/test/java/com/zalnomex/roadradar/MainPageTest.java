/*
 * Tests the main page's map, radar, speedometer, mode selector and free-version limits against
 * AppHost's local events server. Most tests start MainActivity, then either give a location with
 * fix (latitude, longitude, speed in m/s) or load events with fetch. They then read map markers,
 * radar child views, text views and MainPage fields by reflection. tick and idle advance the
 * page's timer and the main looper, while preferences written before startMain and a paid store
 * answer choose the units and the full version.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.zalnomex.data_structures.EventDataStruct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.ServerSocket;
import java.time.Duration;

public class MainPageTest extends AppHost {

	@Test
	public void fetchedEventsReachMapRadarAndLoadingHides() throws Exception {
		startMain();
		// The loading dialog stays up until the first fetch ends, signalled by
		// MainActivity.firstTimeLoadData turning false; waitFor polls for it because the request
		// runs off the main thread, and idle then delivers the result.
		assertTrue(main.dialogLoadingData.isShowing());
		fix(48.144156, 17.11283, 0);
		tick();
		assertEquals(View.VISIBLE, actionBar(R.id.pb_loading_events).getVisibility());
		waitFor(() -> !MainActivity.firstTimeLoadData);
		idle();

		// The body sent to the server carries the fix's latitude and six radius values.
		JSONObject request = new JSONObject(server.lastEventsRequest());
		assertEquals(48.144156, request.getDouble("Lat"), 1e-9);
		assertEquals(6, request.getJSONArray("Radius").length());
		// the ten seed events near Bratislava, not the two in Vienna
		assertEquals(10, map().getMarkers().size());
		// Here every marker also has a radar icon, so all ten seed events lie within radar range
		// of this fix. The country SK is read into MainPage's localCountry.
		RelativeLayout radar = (RelativeLayout) main.findViewById(R.id.llRadar);
		assertEquals(10, radar.getChildCount());
		assertEquals("SK", field(mainPage(), "localCountry"));
		assertFalse(main.dialogLoadingData.isShowing());
		assertEquals(View.GONE, actionBar(R.id.pb_loading_events).getVisibility());
	}

	@Test
	public void radarShowsOnlyEventsWithin20() throws Exception {
		startMain();
		// From this fix all ten events still get markers, but only some are within 20 of it, so
		// the radar holds between one and nine icons.
		fetch(48.30, 17.20);
		RelativeLayout radar = (RelativeLayout) main.findViewById(R.id.llRadar);
		assertEquals(10, map().getMarkers().size());
		assertTrue(radar.getChildCount() > 0);
		assertTrue(radar.getChildCount() < 10);
	}

	@Test
	public void radarIconsSitAtTheirBearingsNorthUp() throws Exception {
		startMain();
		fetch(48.144156, 17.11283);
		Location here = new Location("");
		here.setLatitude(48.144156);
		here.setLongitude(17.11283);
		RelativeLayout radar = (RelativeLayout) main.findViewById(R.id.llRadar);
		float density = main.getResources().getDisplayMetrics().density;
		View background = main.findViewById(R.id.imgBgRadar);
		// measure(0, 0) gives the unconstrained size, which the page also uses to find the radar
		// centre.
		background.measure(0, 0);	// measured as the page measures it
		int centre = background.getMeasuredWidth() / 2;
		for (int i = 0; i < radar.getChildCount(); i++) {
			ImageView icon = (ImageView) radar.getChildAt(i);
			EventDataStruct event = (EventDataStruct) icon.getTag();
			Location there = new Location("");
			there.setLatitude(event.getLocation().latitude);
			there.setLongitude(event.getLocation().longitude);
			// The radius scales distance linearly so that an event 20 away reaches the edge: with
			// a centre of 150 px, an event 10 away sits 75 px out.
			double bearing = Math.toRadians(here.bearingTo(there)), r = event.getDistance() * centre / 20;
			// right and down from the centre
			assertEquals(r * Math.sin(bearing), icon.getPaddingLeft()
					+ (int) (icon.getDrawable().getIntrinsicWidth() / density) - centre, 2);
			assertEquals(-r * Math.cos(bearing), icon.getPaddingTop()
					+ (int) (icon.getDrawable().getIntrinsicHeight() / density) - centre, 2);
		}
	}

	@Test
	public void eventsAreAskedForOffTheMainThread() throws Exception {
		startMain();
		fetch(48.144156, 17.11283);
		// The socket accepts the connection but never answers; the call must still return within 5
		// seconds, so it does not wait for the reply on the calling thread.
		try (ServerSocket silent = new ServerSocket(0)) {	// takes the request and never answers
			Config.eventsServer = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			long start = System.nanoTime();
			StreamController.getInstance().getForNewEvents("getEvents");
			assertTrue(System.nanoTime() - start < 5_000_000_000L);
		}
	}

	@Test
	public void freeMapTabStartsPurchaseAndIsBlockedAfter15s() {
		startMain();
		assertFalse(MainActivity.blockedMap);
		// Fifteen seconds of virtual time in the free version blocks the map and shows the
		// purchase dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(MainActivity.blockedMap);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imgPurchase));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
		// Once blocked, switching back to tab 0 is refused: the host stays on tab 1 and the
		// purchase dialog shows again.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
		assertEquals(1, tabHost.getCurrentTab());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void modeSelectorCyclesFreeFollowHeading() {
		startMain();
		fix(48.15, 17.12, 0);
		ImageView selector = (ImageView) main.findViewById(R.id.img_mode_selector);

		// First click: scrolling and compass off, the camera on the last fix. Second: compass on.
		// Third: scrolling back on. Each step has its own selector drawable.
		click(selector);
		assertFalse(map().getUiSettings().isScrollGesturesEnabled());
		assertFalse(map().getUiSettings().isCompassEnabled());
		assertEquals(R.drawable.btn_position_stav_3_2x, shadowOf(selector.getBackground()).getCreatedFromResId());
		assertEquals(48.15, map().getCameraPosition().target.latitude, 1e-9);

		click(selector);
		assertTrue(map().getUiSettings().isCompassEnabled());
		assertEquals(R.drawable.go_actual_position_active_2x, shadowOf(selector.getBackground()).getCreatedFromResId());

		click(selector);
		assertTrue(map().getUiSettings().isScrollGesturesEnabled());
		assertEquals(R.drawable.go_actual_position_2x, shadowOf(selector.getBackground()).getCreatedFromResId());
	}

	@Test
	public void speedShowsAndCameraFollows() {
		startMain();
		click(main.findViewById(R.id.img_mode_selector));
		// 20 m/s × 3.6 = 72 km/h; after the selector click, each fix recentres the camera on
		// itself.
		fix(48.15, 17.12, 20);
		assertEquals("72", ((TextView) main.findViewById(R.id.txtSpeedMeter)).getText().toString());
		assertEquals("km/h", ((TextView) main.findViewById(R.id.txtSpeedUnit)).getText().toString());
		assertEquals(48.15, map().getCameraPosition().target.latitude, 1e-9);
		fix(48.16, 17.13, 20);
		assertEquals(48.16, map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void speedIsShownInMphWhenSet() {
		prefs().edit().putBoolean("is_km_unit", false).commit();
		startMain();
		// 20 m/s is 72 km/h, about 44.7 mph, shown truncated as 44.
		fix(48.15, 17.12, 20);
		assertEquals("44", ((TextView) main.findViewById(R.id.txtSpeedMeter)).getText().toString());
		assertEquals("mph", ((TextView) main.findViewById(R.id.txtSpeedUnit)).getText().toString());
	}

	@Test
	public void fullVersionWarnsAboveALimitAndBelowLimitPlus20() throws Exception {
		IabHelper.answerPaidForTests(true);
		startMain();
		TextView speed = (TextView) main.findViewById(R.id.txtSpeedMeter);
		// mp is read by reflection so that its playing state can be checked.
		MediaPlayer sound = (MediaPlayer) field(mainPage(), "mp");

		// Speeds are km/h divided by 3.6. The test expects red with sound at 60, white at 75, red
		// at 140 and white at 45, which is the band between a limit and that limit plus 20 that
		// its name describes.
		fix(48.15, 17.12, 60 / 3.6f);
		assertEquals(Color.RED, speed.getCurrentTextColor());
		assertTrue(sound.isPlaying());
		fix(48.16, 17.12, 75 / 3.6f);
		assertEquals(Color.WHITE, speed.getCurrentTextColor());
		fix(48.17, 17.12, 140 / 3.6f);
		assertEquals(Color.RED, speed.getCurrentTextColor());
		fix(48.18, 17.12, 45 / 3.6f);
		assertEquals(Color.WHITE, speed.getCurrentTextColor());
	}

	@Test
	public void headingTurnsRadarIconsAndCameraInMode3() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before start so the page can register for it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		startMain();
		fetch(48.144156, 17.11283);
		click(main.findViewById(R.id.img_mode_selector));
		View icon = ((RelativeLayout) main.findViewById(R.id.llRadar)).getChildAt(0);
		int left = icon.getPaddingLeft(), top = icon.getPaddingTop();

		// A heading of 90 must move the first radar icon from its north-up place and, after the
		// one selector click, turn the camera to a bearing of 270.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] {90, 0, 0}).build());
		idle();
		assertTrue(icon.getPaddingLeft() != left || icon.getPaddingTop() != top);
		assertEquals(270f, map().getCameraPosition().bearing, 0.01f);
	}

	@Test
	public void freeBannerChangesEachTickAndOpensSettings() {
		startMain();
		RelativeLayout frame = (RelativeLayout) main.findViewById(R.id.rlFrameLayout);
		// Child 1 is the free banner; a tick replaces it, so the frame still holds two views but a
		// different one, and clicking the new one opens settings.
		View banner = frame.getChildAt(1);
		tick();
		assertEquals(2, frame.getChildCount());
		assertNotSame(banner, frame.getChildAt(1));
		click(frame.getChildAt(1));
		assertTrue(main.fragmentMan.getCurrentFragment() instanceof SettingsPage);
	}
}
