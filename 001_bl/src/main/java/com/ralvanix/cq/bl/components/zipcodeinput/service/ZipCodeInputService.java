package com.ralvanix.cq.bl.components.zipcodeinput.service;

import com.ralvanix.cq.bl.components.zipcodeinput.entity.ZipCodeMarket;

import org.apache.sling.api.SlingHttpServletRequest;

/**
 * Finds the markets and counties of a zip code.
 */
public interface ZipCodeInputService {

	/**
	 * Gets the markets of the zip code from the zip codes per market data below the resource the
	 * request addresses.
	 */
	ZipCodeMarket getMarketByZipCode(String zipCode, SlingHttpServletRequest request);
}
