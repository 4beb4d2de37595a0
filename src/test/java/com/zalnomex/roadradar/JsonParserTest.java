/*
 * Checks JsonParser's three readers against small hand-built JSON strings: the event list, the
 * street, city and country address, and the country alone. address() and component() assemble a
 * results array from component objects, so each test can vary the order and presence of route,
 * locality and country. MainActivity is created before the parser in each test.
 */
package com.zalnomex.roadradar;

import static org.junit.Assert.*;

import com.zalnomex.data_structures.EventDataStruct;
import com.zalnomex.data_structures.StreetCityAddr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class JsonParserTest extends AppHost {

	private JsonParser parser;

	/**
	 * Wraps the given components in a single results entry.
	 */
	private static String address(String... components) {
		return "{\"results\":[{\"address_components\":[" + String.join(",", components) + "]}]}";
	}

	/**
	 * Builds one component with a single type; name and shortName differ for locality and country,
	 * so the tests can tell which field the parser reads.
	 */
	private static String component(String name, String shortName, String type) {
		return "{\"long_name\":\"" + name + "\",\"short_name\":\"" + shortName + "\",\"types\":[\"" + type + "\"]}";
	}

	@Before
	public void createParser() {
		Robolectric.buildActivity(MainActivity.class).create();
		parser = new JsonParser();
	}

	@Test
	public void eventListIsRoundedAndPartialOnBadInput() {
		// The first entry's latitude is rounded to five decimals, 48.1234567 to 48.12346. The
		// second has a text latitude, and parsing stops there, so the valid third entry is lost
		// too: the size is 1, not 2.
		List<EventDataStruct> events = parser.getEventListFromJson(
				"{\"Zoznam\":[{\"Lat\":48.1234567,\"Lng\":17.1,\"IdTyp\":8},{\"Lat\":\"x\",\"Lng\":17.2,\"IdTyp\":9},"
				+ "{\"Lat\":48.3,\"Lng\":17.3,\"IdTyp\":10}]}");
		assertEquals(1, events.size());
		assertEquals(48.12346, events.get(0).getLocation().latitude, 1e-9);
		assertEquals(8, events.get(0).getType());
		// Text that is not JSON, or an object without the list, gives an empty list rather than
		// null.
		assertTrue(parser.getEventListFromJson("not json").isEmpty());
		assertTrue(parser.getEventListFromJson("{}").isEmpty());
	}

	@Test
	public void addressNeedsRouteThenCityAndCountry() {
		// The street and city come from long_name, while the country comes from short_name, SK
		// here.
		StreetCityAddr addr = parser.getAddressFromJson(address(component("Obchodná", "Obchodná", "route"),
				component("Bratislava", "BA", "locality"), component("Slovakia", "SK", "country")));
		assertEquals("Obchodná", addr.getStreet());
		assertEquals("Bratislava", addr.getCity());
		assertEquals("SK", addr.getCountry());
		// no country, the route last, no results at all
		assertNull(parser.getAddressFromJson(address(component("Obchodná", "Obchodná", "route"),
				component("Bratislava", "BA", "locality"))));
		// With country before route the result is null even though all three are present, so order
		// matters as well as presence.
		assertNull(parser.getAddressFromJson(address(component("Slovakia", "SK", "country"),
				component("Obchodná", "Obchodná", "route"))));
		assertNull(parser.getAddressFromJson("{\"results\":[],\"status\":\"ZERO_RESULTS\"}"));
	}

	@Test
	public void countryIsTheShortNameOrNull() {
		// Only the country's short_name is returned; a result with no country component gives
		// null.
		assertEquals("AT", parser.getCountryFromJson(address(component("Wien", "Wien", "locality"),
				component("Austria", "AT", "country"))));
		assertNull(parser.getCountryFromJson(address(component("Wien", "Wien", "locality"))));
	}
}
