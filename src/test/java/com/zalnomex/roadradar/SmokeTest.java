package com.zalnomex.roadradar;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest extends AppHost {
	@Test
	public void starts() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		startMain();
		assertNotNull(main.fragmentMan);
		fix(48.144156, 17.11283, 10);
		tick();
		waitFor(() -> server.lastEventsRequest() != null);
		System.out.println("REQ " + server.lastEventsRequest());
		waitFor(() -> !MainActivity.firstTimeLoadData);
		idle();
	}
}
