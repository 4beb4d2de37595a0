/*
 * Holds the three parts of one geocoded address, set once in the constructor and only read
 * afterwards.
 */
package com.zalnomex.data_structures;

/**
 * An address found by geocoding: street, city and the country's short code.
 */
public class StreetCityAddr {
	private String street;
	private String city;
	private String country;

	public StreetCityAddr(String street, String city, String country) {
		this.street = street;
		this.city = city;
		this.country = country;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}
}
