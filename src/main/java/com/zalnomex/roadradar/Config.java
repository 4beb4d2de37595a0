package com.zalnomex.roadradar;

/**
 * Timing and the server addresses. The addresses are settings: they default to the real servers
 * and can point the app at another machine.
 */
public class Config {

	/** pause between two event fetches, in ms */
	public static long timeGetEvents = 10000L;

	/** events server; reports go to its "/add/" */
	public static String eventsServer = "https://events-api.example/";

	/** reverse geocoding */
	public static String geocodeServer = "https://maps.googleapis.com/maps/api/geocode/json";

}
