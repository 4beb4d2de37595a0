/*
 * Base for the Robolectric tests: one replacement server per test class, a reset of the app's
 * static state before each test, and helpers that start MainActivity, send locations, advance the
 * main looper's clock and wait for background work. Requests run on real AsyncTask threads, so the
 * helpers mix idling the main looper with real sleeps until a condition holds.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;

import com.android.vending.billing.util.IabHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/**
 * The host's part of the tests: the replacement server on 127.0.0.1 with Config pointed at it, a
 * fresh process for each test (the app's statics as at start), location fixes and time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * Shared by all tests of a class; started before the first test and stopped after the last.
	 */
	protected static ReplacementServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshProcess() throws Exception {
		// Points the app at the replacement server; AlertsTest changes eventsServer for a while
		// and restores it.
		Config.eventsServer = server.eventsUrl();
		Config.geocodeServer = server.geocodeUrl();
		// Statics survive from one test to the next in the same JVM, so the singletons and
		// MainActivity flags are reset by hand; setStatic reaches private fields.
		setStatic(StreamController.class, "instance", null);
		setStatic(StreamController.class, "oldList", new ArrayList<Object>());
		setStatic(LocationDetector.class, "instance", null);
		MainActivity.blockedMap = false;
		MainActivity.firstTimeLoadData = true;
		MainActivity.firstLocalized = true;
		MainActivity.notificationsEnabled = false;
		MainActivity.price = null;
		// Every test starts as the free version unless it asks otherwise.
		IabHelper.answerPaidForTests(false);
		// Media players the app creates get 300 ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(DataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Both providers are on before the activity starts.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** the process ends with the test: its background work first */
	@After
	public void endProcess() throws InterruptedException {
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Up to 500 rounds of 20 ms, about 10 s, for running and queued AsyncTasks to finish, so
		// none reaches into the next test after its statics are reset.
		for (int i = 0; i < 500 && (background.getActiveCount() > 0 || !background.getQueue().isEmpty()); i++)
			Thread.sleep(20);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The null receiver works because the field is static.
		f.set(null, value);
	}

	protected static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** MainActivity as the launcher's splash opens it, with the billing setup finished */
	protected MainActivity startMain() {
		// setup() creates, starts and resumes the activity and makes it visible; the 50 ms idle
		// lets the posted billing setup answer.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return main;
	}

	/** the first fetch of events, from a fix at lat, lng */
	protected void fetch(double lat, double lng) throws InterruptedException {
		fix(lat, lng, 0);
		tick();
		// Waits until MainActivity.firstTimeLoadData is false, then idles once more so messages
		// posted at that point run.
		waitFor(() -> !MainActivity.firstTimeLoadData);
		idle();
	}

	protected MainPage mainPage() {
		return (MainPage) main.mainPage;
	}

	protected GoogleMap map() {
		// The map sits in the main page's child fragment manager under ll_map_wrapper.
		return ((SupportMapFragment) main.mainPage.getChildFragmentManager()
				.findFragmentById(R.id.ll_map_wrapper)).getExtendedMap();
	}

	protected View actionBar(int id) {
		return main.getSupportActionBar().getCustomView().findViewById(id);
	}

	protected String title() {
		return ((TextView) actionBar(R.id.program_title)).getText().toString();
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("wsd_user_settings", 0);
	}

	protected static void click(View view) {
		// performClick returns false when no listener is set, which fails the test; idle then runs
		// what the click posted.
		assertTrue(view.performClick());
		idle();
	}

	/** the text of the BaseDialog shown with tag */
	protected String dialogText(String tag, int id) {
		BaseDialog dialog = (BaseDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	protected static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	/** one fix from the device's GPS */
	protected void fix(double lat, double lng, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		// Carries the current time and 5 m accuracy; simulateLocation hands the location to
		// registered listeners, and idle runs what they post.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	/** the next tick of the app's timer */
	protected static void tick() {
		// Moves the looper clock by one fetch interval, 10000 ms unless Config changed, running
		// every message due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.timeGetEvents));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the background work makes cond true */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round is a real 20 ms sleep for background threads, then idle to deliver what they
		// posted; it gives up after about 10 s.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		if (!cond.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
