/*
 * Robolectric tests of the alert dialogs. Each test starts MainActivity, loads events around one
 * position, posts new reports to the replacement server, runs the next timed fetch, and inspects
 * the dialogs shown. Alerts are picked out of all shown dialogs by their rlNotificationDialog
 * view, and clicking one lets the next appear after the looper runs on.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AlertsTest extends AppHost {

	/** another driver's report reaches the server */
	private void reported(double lat, double lng, int type) {
		// Posts the same form fields used for a report; a null answer fails the test at once.
		assertNotNull(new ServerCall().executeHttpPostRequestJson(server.eventsUrl() + "/add/",
				"Lat=" + lat + "&Lng=" + lng + "&IdTyp=" + type));
	}

	private static List<Dialog> alerts() {
		List<Dialog> alerts = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.rlNotificationDialog) != null)
				alerts.add(dialog);
		return alerts;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** the next fetch, once the map shows count events */
	private void nextFetch(int count) throws InterruptedException {
		// tick() runs the timed fetch; waitFor then lets the background request finish until the
		// marker count proves the new events arrived.
		tick();
		waitFor(() -> map().getMarkers().size() == count);
	}

	@Test
	public void newEventsNearbyAreAlertedOneAfterAnother() throws Exception {
		// Alerts need the paid answer; freeVersionAlertsNothing keeps AppHost's default of false.
		IabHelper.answerPaidForTests(true);
		startMain();
		fetch(48.144156, 17.11283);
		int known = map().getMarkers().size();
		// About 0.06 km north and 0.09 km west, 0.11 km in all, so the distance reads 0.1 KM.
		reported(48.14470, 17.11160, 10);
		reported(48.14373, 17.11437, 9);
		nextFetch(known + 2);

		assertEquals(1, alerts().size());
		Dialog first = alerts().get(0);
		assertTrue(first.isShowing());
		assertEquals("Poštová", text(first, R.id.txtStreet));
		assertEquals("Bratislava", text(first, R.id.txtCity));
		assertEquals("0.1 KM", text(first, R.id.txtDistance));
		// The radar report of type 10 shows on violet, the accident of type 9 on red below.
		assertEquals(main.getResources().getColor(R.color.bg_wsd_violet),
				((ColorDrawable) first.findViewById(R.id.rlNotificationDialog).getBackground()).getColor());

		click(first.findViewById(R.id.rlNotificationDialog));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, alerts().size());
		assertEquals("Kamenné námestie", text(alerts().get(1), R.id.txtStreet));
		assertEquals(main.getResources().getColor(R.color.bg_wsd_red),
				((ColorDrawable) alerts().get(1).findViewById(R.id.rlNotificationDialog).getBackground()).getColor());

		// a fetch that fails alerts nothing again
		click(alerts().get(1).findViewById(R.id.rlNotificationDialog));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String events = Config.eventsServer;
		// Nothing is expected to listen on port 1, so the fetch fails and ServerCall returns null;
		// the spinner going away marks the attempt as done.
		Config.eventsServer = "http://127.0.0.1:1/";
		tick();
		waitFor(() -> actionBar(R.id.pb_loading_events).getVisibility() == View.GONE);
		Config.eventsServer = events;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, alerts().size());
	}

	@Test
	public void onlyNewEventsWithinTheirRadiusAndSwitchedOnAreAlerted() throws Exception {
		IabHelper.answerPaidForTests(true);
		// radarWarn off keeps the type 10 report silent; with radius_type_1 at 1, the patrol at
		// 48.17, about 2.9 km north, is expected to stay silent too.
		prefs().edit().putBoolean("radarWarn", false).putInt("radius_type_1", 1).commit();
		startMain();
		fetch(48.144156, 17.11283);
		int known = map().getMarkers().size();
		reported(48.14480, 17.11298, 10);
		reported(48.17, 17.11283, 8);
		// The accident about 0.34 km south is the only one alerted.
		reported(48.14111, 17.11306, 9);
		nextFetch(known + 3);

		assertEquals(1, alerts().size());
		assertEquals("Štúrova", text(alerts().get(0), R.id.txtStreet));
		click(alerts().get(0).findViewById(R.id.rlNotificationDialog));
		// the alerted one is not new any more, and an accident 22 km away is beyond its 20
		reported(48.344, 17.11283, 9);
		nextFetch(known + 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, alerts().size());
	}

	@Test
	public void theDistanceCarriesTheUnitSetWhenAlerted() throws Exception {
		IabHelper.answerPaidForTests(true);
		// Miles are set before the alert: the report is about 0.29 km away, 0.18 mi, shown as 0.2
		// MH.
		prefs().edit().putBoolean("is_km_unit", false).commit();
		startMain();
		fetch(48.144156, 17.11283);
		int known = map().getMarkers().size();
		reported(48.14553, 17.10949, 10);
		nextFetch(known + 1);
		assertEquals("0.2 MH", text(alerts().get(0), R.id.txtDistance));
		click(alerts().get(0).findViewById(R.id.rlNotificationDialog));

		// A unit change while the app runs applies to the next alert; this report is about 0.23 km
		// away.
		prefs().edit().putBoolean("is_km_unit", true).commit();
		reported(48.14264, 17.11502, 9);
		nextFetch(known + 2);
		assertEquals("0.2 KM", text(alerts().get(1), R.id.txtDistance));
	}

	@Test
	public void freeVersionAlertsNothing() throws Exception {
		startMain();
		fetch(48.144156, 17.11283);
		int known = map().getMarkers().size();
		reported(48.14490, 17.11650, 9);
		nextFetch(known + 1);
		assertEquals(0, alerts().size());
	}
}
