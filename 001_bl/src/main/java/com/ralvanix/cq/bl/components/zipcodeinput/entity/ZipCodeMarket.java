/*
 * The result of ZipCodeInputServiceImpl.getMarketByZipCode: the zip code asked for, plus one
 * MarketSegment for each market that matched it.
 */
package com.ralvanix.cq.bl.components.zipcodeinput.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The markets a zip code belongs to.
 */
public class ZipCodeMarket {

	private String zipCode;
	/**
	 * Starts empty rather than null, so a zip code that matches no market yields an empty list.
	 */
	private List<MarketSegment> marketSegments = new ArrayList<MarketSegment>();

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public List<MarketSegment> getMarketSegments() {
		return marketSegments;
	}

	public void setMarketSegments(List<MarketSegment> marketSegments) {
		this.marketSegments = marketSegments;
	}
}
