package com.ralvanix.cq.bl.components.emergencymessage.controller;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handles all the methods required to determine the correct configuration of the Emergency Message Component.
 * 
 */
public class EmergencyMessageController {

	private static final Logger LOG = LoggerFactory
			.getLogger(EmergencyMessageController.class);

	/**
	 * Returns if the current configuration of the Emergency message component
	 * contains the correct configuration.
	 * 
	 * @param resource
	 * @return
	 */
    public boolean isConfigurationValid(Resource resource) {
		final String NODE_CONTENT = "content";
		final String PROP_TEXT = "text";
		
		if (resource != null) {
			Resource contentResource = resource.getChild(NODE_CONTENT);
			
			if (contentResource != null) {
				Node contentNode = contentResource.adaptTo(Node.class);

				try {
					return contentNode != null && contentNode.hasProperty(PROP_TEXT);
				} catch (RepositoryException ex) {
					LOG.error(ex.getMessage());
				}
			}
		}
		
		return false;
	}

}
