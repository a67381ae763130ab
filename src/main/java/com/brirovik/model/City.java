/*
 * Holds only a city's name, which is null until set.
 */
package com.brirovik.model;

/**
 * A city.
 */
public class City {
	private String cityName;

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
