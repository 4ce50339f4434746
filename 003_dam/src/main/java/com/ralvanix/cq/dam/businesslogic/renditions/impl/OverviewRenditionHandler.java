/*
 * Supplies three rendition configurations in a new list on each call. Two of them anchor the crop
 * to the right edge, and those two also set the first flag.
 */
package com.ralvanix.cq.dam.businesslogic.renditions.impl;

import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler;
import com.ralvanix.cq.dam.model.RenditionConfiguration;

import java.util.ArrayList;
import java.util.List;

public class OverviewRenditionHandler implements RenditionHandler {

	/**
	 * This method returns multiple rendition configurations.
	 *
	 * @return list with the available renditions
	 */
	@Override
	public List<RenditionConfiguration> generateRenditionConfigurations() {
		List<RenditionConfiguration> renditionConfigurations = new ArrayList<>();

		renditionConfigurations.add(new RenditionConfiguration(1600, 334, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		// RIGHT keeps the rightmost slice: an original 1200 wide with a configured width of 1024
		// gives x from 176 to 1200.
		renditionConfigurations.add(new RenditionConfiguration(1024, 403, CropXPosition.RIGHT, CropYPosition.MIDDLE, true, false));
		renditionConfigurations.add(new RenditionConfiguration(767, 168, CropXPosition.RIGHT, CropYPosition.MIDDLE, true, false));

		return renditionConfigurations;
	}
}
