/*
 * Registers an OSGi asset handler for the "image" mimetype that extends the standard image
 * handler. Its extractMetadata passes the asset to the superclass and returns that result
 * unchanged, so images get the standard handler's metadata extraction. With metatype false the
 * component exposes no configuration form, and with inherit false it does not take the parent
 * class's component annotations.
 */
package com.ralvanix.cq.dam.mediahandler;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.handler.AssetHandler;
import com.day.cq.dam.api.metadata.ExtractedMetadata;
import com.day.cq.dam.commons.handler.StandardImageHandler;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "DAM Image Media Handler",
		description = "Media handler that extracts the metadata of images",
		metatype = false,
		inherit = false)
@Service(AssetHandler.class)
@Property(name = "mimetype", value = "image")
public class AetnaImageMediaHandler extends StandardImageHandler {
	
	private final static Logger LOG = LoggerFactory.getLogger(AetnaImageMediaHandler.class);
	
	
	@Override
	public ExtractedMetadata extractMetadata(Asset asset) {
		return super.extractMetadata(asset);
		
	}
}
