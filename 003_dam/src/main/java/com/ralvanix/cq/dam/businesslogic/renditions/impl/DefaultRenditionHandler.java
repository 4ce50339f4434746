/*
 * Supplies the standard set of thirteen rendition configurations. It builds a new list on every
 * call, so callers may change the result freely. Each entry pairs two sizes with a crop anchor per
 * axis and two flags.
 */
package com.ralvanix.cq.dam.businesslogic.renditions.impl;

import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler;
import com.ralvanix.cq.dam.model.RenditionConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenditionHandler implements RenditionHandler {

	/**
	 * This method returns multiple rendition configurations.
	 *
	 * @return list with the available renditions
	 */
	@Override
	public List<RenditionConfiguration> generateRenditionConfigurations() {
		List<RenditionConfiguration> renditionConfigurations = new ArrayList<>();

		// NONE on both axes falls to the default branch of cropImage, which keeps the whole
		// original width and height.
		renditionConfigurations.add(new RenditionConfiguration(800, 576, CropXPosition.NONE, CropYPosition.NONE, false, false));
		// CENTER splits the surplus evenly: an original 1000 wide with a configured width of 600
		// makes cropImage keep x from 200 to 800; MIDDLE does the same vertically.
		renditionConfigurations.add(new RenditionConfiguration(800, 504, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(800, 432, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(512, 403, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(767, 350, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		// TOP anchors the crop at y = 0, so the upper part of the image is kept. This entry also
		// sets the first flag, as do several smaller entries below.
		renditionConfigurations.add(new RenditionConfiguration(600, 576, CropXPosition.CENTER, CropYPosition.TOP, true, false));
		renditionConfigurations.add(new RenditionConfiguration(600, 384, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(400, 216, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(300, 216, CropXPosition.CENTER, CropYPosition.MIDDLE, true, false));
		renditionConfigurations.add(new RenditionConfiguration(640, 384, CropXPosition.CENTER, CropYPosition.MIDDLE, false, false));
		renditionConfigurations.add(new RenditionConfiguration(400, 384, CropXPosition.CENTER, CropYPosition.TOP, true, false));
		renditionConfigurations.add(new RenditionConfiguration(168, 168, CropXPosition.CENTER, CropYPosition.TOP, true, false));
		renditionConfigurations.add(new RenditionConfiguration(90, 90, CropXPosition.CENTER, CropYPosition.TOP, true, false));

		return renditionConfigurations;
	}
}
