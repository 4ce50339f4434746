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
	 * counties from the collision entry of the zip code or prefix that matched.
	 */
	@Override
	public ZipCodeMarket getMarketByZipCode(String zipCode, SlingHttpServletRequest request) {
		ZipCodeMarket zipCodeMarket = new ZipCodeMarket();
		zipCodeMarket.setZipCode(zipCode);
		Resource zipCodesPerMarket = request.getResource();

		for (Resource market : zipCodesPerMarket.getChildren()) {
			ValueMap properties = market.getValueMap();
			String marketName = properties.get("marketName", String.class);
			String matchedZip = getMatchedZip(zipCode, properties);
			if (marketName != null && matchedZip != null) {
				MarketSegment marketSegment = new MarketSegment();
				marketSegment.setSegmentName(marketName);
				Resource collision = zipCodesPerMarket.getChild(COLLISIONS_NODE_NAME + "/" + matchedZip);
				String[] counties = collision != null ? collision.getValueMap().get("counties", new String[0]) : new String[0];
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

	/**
	 * The market's zip code equal to the zip code, else its first zip prefix that starts it, else
	 * null.
	 */
	private String getMatchedZip(String zipCode, ValueMap properties) {
		for (String marketZipCode : properties.get("zipCodes", new String[0])) {
			if (marketZipCode.equals(zipCode)) {
				return marketZipCode;
			}
		}
		for (String zipPrefix : properties.get("zipPrefixes", new String[0])) {
			if (zipCode.startsWith(zipPrefix)) {
				return zipPrefix;
			}
		}
		return null;
	}
}
