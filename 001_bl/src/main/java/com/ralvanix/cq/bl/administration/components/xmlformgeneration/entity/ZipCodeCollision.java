package com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A zip code that lies in several counties or markets, with the names of those counties.
 */
public class ZipCodeCollision {

	private String zipCode;
	private List<String> countyNames = new ArrayList<String>();

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public List<String> getCountyNames() {
		return countyNames;
	}

	public void setCountyNames(List<String> countyNames) {
		this.countyNames = countyNames;
	}

	public void addCountyName(String countyName) {
		countyNames.add(countyName);
	}

}
