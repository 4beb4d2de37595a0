/*
 * Value holder for one event that the pages pass around and fill in place. Location and type are
 * fixed at construction, while street, city, country and distance are set later, so every reader
 * of the same object sees the address fields change.
 */
package com.zalnomex.data_structures;

import com.google.android.gms.maps.model.LatLng;

/**
 * One road event: where, which type (5 stationary radar, 8 patrol, 9 accident, 10 radar,
 * 11 traffic jam, 12 restriction), its address once known, and its distance from the user.
 */
public class EventDataStruct {
	private LatLng location;
	private int type;
	private String street;
	private String city;
	/**
	 * Null until set; EventsPage treats a null country as an address still to be requested.
	 */
	private String country;
	private float distance;
	private boolean alerted;

	/**
	 * Leaves street, city and country null and distance 0 until the setters run.
	 */
	public EventDataStruct(LatLng location, int type, boolean alerted) {
		this.location = location;
		this.type = type;
		this.alerted = alerted;
	}

	public EventDataStruct(LatLng location, int type, String street, String city,
			String country, float distance, boolean alerted) {
		this(location, type, alerted);
		this.street = street;
		this.city = city;
		this.country = country;
		this.distance = distance;
	}

	public LatLng getLocation() {
		return location;
	}

	public int getType() {
		return type;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setAlerted(boolean alerted) {
		this.alerted = alerted;
	}
}
