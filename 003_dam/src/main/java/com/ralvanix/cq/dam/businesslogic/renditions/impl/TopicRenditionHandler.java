/*
 * Supplies three rendition configurations in a new list on each call. The first two crop around
 * the centre on both axes, and the last one anchors to the left.
 */
package com.ralvanix.cq.dam.businesslogic.renditions.impl;

import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler;
import com.ralvanix.cq.dam.model.RenditionConfiguration;

import java.util.ArrayList;
import java.util.List;

public class TopicRenditionHandler implements RenditionHandler {

	/**
	 * This method returns multiple rendition configurations.
	 *
	 * @return list with the available renditions
	 */
	@Override
	public List<RenditionConfiguration> generateRenditionConfigurations() {
		List<RenditionConfiguration> renditionConfigurations = new ArrayList<>();

		renditionConfigurations.add(new RenditionConfiguration(1200, 567, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(1200, 384, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		// LEFT starts the crop at x = 0 and ends it at the configured width, so any surplus is cut
		// from the right side.
		renditionConfigurations.add(new RenditionConfiguration(767, 350, CropXPosition.LEFT, CropYPosition.MIDDLE, false, false));

		return renditionConfigurations;
	}
}
