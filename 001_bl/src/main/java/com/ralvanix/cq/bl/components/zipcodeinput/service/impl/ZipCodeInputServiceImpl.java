package com.ralvanix.cq.bl.components.zipcodeinput.service.impl;

import com.ralvanix.cq.bl.components.zipcodeinput.entity.MarketSegment;
import com.ralvanix.cq.bl.components.zipcodeinput.entity.ZipCodeMarket;
import com.ralvanix.cq.bl.components.zipcodeinput.service.ZipCodeInputService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * Implements the ZipCodeInputService interface on the zip codes per market data that
 * XmlFormPersistanceController writes: one child per market with marketName, zipCodes and
 * zipPrefixes, and zip-collisions/&lt;zip&gt; with counties as "County|Market".
 */
@Component(
		label = "Zip Code Input Service",
		description = "Service that finds the markets and counties of a zip code",
		metatype = false)
@Service
public class ZipCodeInputServiceImpl implements ZipCodeInputService {

	private static final String COLLISIONS_NODE_NAME = "zip-collisions";
	private static final String COUNTIES_DIVIDER = "\\|";

	/**
	 * The markets whose zip codes hold the zip code, or whose zip prefixes start it, each with its
	 * counties from the zip's collision entry.
	 */
	@Override
	public ZipCodeMarket getMarketByZipCode(String zipCode, SlingHttpServletRequest request) {
		ZipCodeMarket zipCodeMarket = new ZipCodeMarket();
		zipCodeMarket.setZipCode(zipCode);
		Resource zipCodesPerMarket = request.getResource();
		Resource collision = zipCodesPerMarket.getChild(COLLISIONS_NODE_NAME + "/" + zipCode);
		String[] counties = collision != null ? collision.getValueMap().get("counties", new String[0]) : new String[0];

		for (Resource market : zipCodesPerMarket.getChildren()) {
			ValueMap properties = market.getValueMap();
			String marketName = properties.get("marketName", String.class);
			if (marketName != null && isZipCodeInMarket(zipCode, properties)) {
				MarketSegment marketSegment = new MarketSegment();
				marketSegment.setSegmentName(marketName);
				for (String county : counties) {
					String[] countyMarket = county.split(COUNTIES_DIVIDER);
					if (countyMarket.length > 1 && countyMarket[1].equals(marketName)) {
						marketSegment.getCounties().add(countyMarket[0]);
					}
				}
				zipCodeMarket.getMarketSegments().add(marketSegment);
			}
		}
		return zipCodeMarket;
	}

	private boolean isZipCodeInMarket(String zipCode, ValueMap properties) {
		for (String marketZipCode : properties.get("zipCodes", new String[0])) {
			if (marketZipCode.equals(zipCode)) {
				return true;
			}
		}
		for (String zipPrefix : properties.get("zipPrefixes", new String[0])) {
			if (zipCode.startsWith(zipPrefix)) {
				return true;
			}
		}
		return false;
	}
}
