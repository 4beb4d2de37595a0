/*
 * Tests reporting an event from the main page through its type dialog and confirm dialog, and the
 * outcome dialog that follows. report() clicks through both dialogs and waits for the outcome
 * fragment tagged "MainPage", because sending happens in the background. It then reads that
 * fragment's title and message and dismisses it, so the next report finds a new one. The local
 * server's reports list shows what actually arrived.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class ReportEventTest extends AppHost {

	/** reports through the two dialogs and returns the outcome dialog's title and message */
	private String report(int typeButton) throws InterruptedException {
		click(main.findViewById(R.id.rl_add_new_event));
		click(ShadowDialog.getLatestDialog().findViewById(typeButton));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.llConfirmAlert));
		// Polls because the outcome dialog appears only after the background send returns.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MainPage") != null);
		String outcome = dialogText("MainPage", R.id.txtDialogTitle) + " / "
				+ dialogText("MainPage", R.id.txtDialogMessage);
		((BaseDialog) main.getSupportFragmentManager().findFragmentByTag("MainPage")).dismiss();
		// Dismissing and idling removes the tagged fragment; otherwise the next report would find
		// the old dialog at once.
		idle();
		return outcome;
	}

	private String outcome(int head, int body) {
		return main.getString(head) + " / " + main.getString(body);
	}

	@Test
	public void reportIsSentAndListUpdated() throws Exception {
		startMain();
		fix(48.144156, 17.11283, 0);
		int sent = server.reports().size();
		assertEquals(outcome(R.string.String0068, R.string.String0066), report(R.id.ll_new_stat_radar));
		// The body rounds the fix to five decimals, 48.144156 to 48.14416, and carries type 5 for
		// this button; the map then shows one marker.
		assertEquals("Lat=48.14416&Lng=17.11283&IdTyp=5", server.reports().get(sent));
		assertEquals(1, map().getMarkers().size());
	}

	@Test
	public void noLocationGivesAToast() {
		startMain();
		// Without a fix the report stops at a toast.
		click(main.findViewById(R.id.rl_add_new_event));
		assertEquals(main.getString(R.string.no_location_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverErrorSameStreetAndTypeAndTooSoonAreRefused() throws Exception {
		startMain();
		fetch(48.144156, 17.11283);
		String events = Config.eventsServer;
		// Nothing is expected to listen on port 1, so sending fails and gives the error outcome.
		Config.eventsServer = "http://127.0.0.1:1/";
		assertEquals(outcome(R.string.String0067, R.string.String0019), report(R.id.ll_new_stat_radar));
		Config.eventsServer = events;
		int sent = server.reports().size();
		// the report that the error kept from the server goes when tried again
		assertEquals(outcome(R.string.String0068, R.string.String0066), report(R.id.ll_new_stat_radar));
		// the same type on the same street within 100 m
		assertEquals(outcome(R.string.String0069, R.string.String0064), report(R.id.ll_new_stat_radar));
		// another type, but within 300 s of the report before
		assertEquals(outcome(R.string.String0069, R.string.String0065), report(R.id.ll_new_radar));
		// Only the retried report reached the server; both refusals were decided without sending.
		assertEquals(sent + 1, server.reports().size());
	}
}
