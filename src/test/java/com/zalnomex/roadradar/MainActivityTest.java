/*
 * Exercises MainActivity's start-up, billing wait, settings dialogs and action-bar navigation,
 * using AppHost's startMain, controller and main. Some tests build the activity themselves so they
 * can see it before the billing setup answers. Settings dialogs are found by the fragment tag
 * "MainActivity", and their buttons are clicked. Activities started for a result are checked by
 * action and request code. Lifecycle steps through controller (pause, resume, recreate, destroy)
 * check that restarting neither repeats work nor keeps a sub-page open.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class MainActivityTest extends AppHost {

	@Test
	public void noNetworkAsksForSettings() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, start-up shows the network dialog instead of loading data.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startMain();
		assertEquals(main.getString(R.string.netowrk_settings), dialogText("MainActivity", R.id.txtDialogTitle));
		assertEquals(main.getString(R.string.wanna_turn_on_network), dialogText("MainActivity", R.id.txtDialogMessage));
		BaseDialog dialog = (BaseDialog) main.getSupportFragmentManager().findFragmentByTag("MainActivity");

		// Cancel moves the task to the back, and the loading dialog is never created.
		click(dialog.getView().findViewById(R.id.btnDialogCancel));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertNull(main.dialogLoadingData);

		// Pausing and resuming runs the check again, so the dialog is looked up anew; OK then
		// opens the system settings for a result with request code 50.
		controller.pause().resume();
		dialog = (BaseDialog) main.getSupportFragmentManager().findFragmentByTag("MainActivity");
		click(dialog.getView().findViewById(R.id.btnDialogOk));
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);
	}

	@Test
	public void gpsOffAsksForLocationSettingsAndStartsLocationOnReturn() {
		// GPS is off at start, so the location settings dialog appears; OK opens the location
		// source settings with request code 45.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startMain();
		assertEquals(main.getString(R.string.location_settings), dialogText("MainActivity", R.id.txtDialogTitle));
		BaseDialog dialog = (BaseDialog) main.getSupportFragmentManager().findFragmentByTag("MainActivity");
		click(dialog.getView().findViewById(R.id.btnDialogOk));
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(45, settings.requestCode);

		// The provider is enabled before the result arrives, so even a cancelled result lets
		// location start, and the next fix becomes the detector's last known location.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		fix(48.2, 17.2, 0);
		assertEquals(48.2, LocationDetector.getInstance().getLastKnownLocation().latitude, 1e-9);
	}

	@Test
	public void billingSetupReadsPriceCreatesPagesThenStartsOnce() {
		// Built directly rather than through startMain, so the state before the billing answer can
		// be seen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// resumed, but the routine waits for the billing setup
		assertNull(main.fragmentMan);
		assertNull(main.dialogLoadingData);
		// 50 ms of virtual time lets the billing setup answer. Only then are the price read, the
		// pages, notification manager and stream controller created, the loading dialog shown and
		// message 111 queued on mHandler.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("0,99 €", MainActivity.price);
		assertFalse(main.isFullApp());
		assertNotNull(main.eventsPage);
		assertNotNull(main.mNotificationMan);
		assertTrue(main.fragmentMan.getCurrentFragment() instanceof MainPage);
		assertNotNull(StreamController.getInstance());
		assertTrue(main.dialogLoadingData.isShowing());
		assertTrue(main.mHandler.hasMessages(111));
	}

	@Test
	public void iconsBackAndClosingBeforeTheBillingSetupFinishes() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Icons and back are used while fragmentMan is still null; none may throw, back still
		// moves the task to the back, and the activity must then be destroyed without an
		// exception.
		click(actionBar(R.id.llLeftActIcon));
		click(actionBar(R.id.imgRightActIcon));
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		controller.pause().stop().destroy();
	}

	@Test
	public void resumedAfterAPauseTheTimerTicksOnce() {
		startMain();
		// A pause and resume must not leave two timers running: one tick then adds exactly one
		// banner view to the frame.
		controller.pause().resume();
		idle();
		RelativeLayout frame = (RelativeLayout) main.findViewById(R.id.rlFrameLayout);
		int[] banners = { 0 };	// the free version changes its banner on each tick
		// Counts views added to the frame only after the resume, so a second timer would make the
		// count 2.
		frame.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				banners[0]++;
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		tick();
		assertEquals(1, banners[0]);
	}

	@Test
	public void ownedOnTheStoreTurnsFull() {
		// With the store answering paid, the full flag is stored and message 111 is never queued,
		// unlike the free start.
		IabHelper.answerPaidForTests(true);
		startMain();
		assertTrue(prefs().getBoolean("is_full_ver", false));
		assertTrue(main.isFullApp());
		assertFalse(main.mHandler.hasMessages(111));
	}

	@Test
	public void actionBarIconsAndBackNavigate() {
		startMain();
		// On MainPage the left icon shows the settings drawable; on a sub-page it shows the back
		// arrow and the back text becomes visible.
		ImageView left = (ImageView) actionBar(R.id.imgLeftActIcon);
		View right = actionBar(R.id.imgRightActIcon);
		assertEquals(main.getString(R.string.String0001), title());
		assertEquals(R.drawable.ico_setup_2x, shadowOf(left.getDrawable()).getCreatedFromResId());

		click(actionBar(R.id.llLeftActIcon));
		assertTrue(main.fragmentMan.getCurrentFragment() instanceof SettingsPage);
		assertEquals(main.getString(R.string.String0004), title());
		assertEquals(View.VISIBLE, actionBar(R.id.txt_back).getVisibility());
		assertEquals(R.drawable.ic_action_previous_item, shadowOf(left.getDrawable()).getCreatedFromResId());

		// From Settings the right icon opens About and hides itself.
		click(right);
		assertTrue(main.fragmentMan.getCurrentFragment() instanceof AboutPage);
		assertEquals(View.GONE, right.getVisibility());
		// Back from About returns to Settings, and the left icon there returns to the main page
		// and hides the back text.
		main.onBackPressed();
		idle();
		assertEquals(main.getString(R.string.String0004), title());
		click(actionBar(R.id.llLeftActIcon));
		assertEquals(main.getString(R.string.String0001), title());
		assertEquals(View.INVISIBLE, actionBar(R.id.txt_back).getVisibility());

		click(right);
		assertEquals(main.getString(R.string.String0005), title());
		// Back on a sub-page returns to MainPage without leaving the app; only back on MainPage
		// moves the task to the back.
		main.onBackPressed();
		idle();
		assertTrue(main.fragmentMan.getCurrentFragment() instanceof MainPage);
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void turningThePhoneOffTheMainPageComesBackToTheMainPage() {
		startMain();
		// Each sub-page is left open across a recreate; the new activity must start on MainPage
		// with the main title, not restore the sub-page.
		for (int icon : new int[] { R.id.llLeftActIcon, R.id.imgRightActIcon }) {	// settings, events
			click(actionBar(icon));
			controller.recreate();
			// recreate makes a new activity instance, so main is refreshed and the billing answer
			// is given 50 ms before the checks.
			main = controller.get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			assertTrue(main.fragmentMan.getCurrentFragment() instanceof MainPage);
			assertEquals(main.getString(R.string.String0001), title());
		}

		// Destroying while a sub-page is open must not throw.
		click(actionBar(R.id.llLeftActIcon));
		controller.pause().stop().destroy();
	}
}
