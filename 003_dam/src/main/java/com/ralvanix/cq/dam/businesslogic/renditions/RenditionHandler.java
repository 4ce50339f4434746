/*
 * Defines the supplier of rendition configuration lists, plus the horizontal and vertical crop
 * anchors those configurations use.
 */
package com.ralvanix.cq.dam.businesslogic.renditions;

import com.ralvanix.cq.dam.model.RenditionConfiguration;

import java.util.List;

public interface RenditionHandler {

	enum CropXPosition {NONE, LEFT, CENTER, RIGHT}
	enum CropYPosition {NONE, TOP, MIDDLE, BOTTOM}
	
	List<RenditionConfiguration> generateRenditionConfigurations();
	
}
