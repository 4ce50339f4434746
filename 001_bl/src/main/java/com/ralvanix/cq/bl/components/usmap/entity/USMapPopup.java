/*
 * Map entity for a state that opens a popup: it fills the common state fields, sets the url to #
 * and stores the text of the popupcontent property.
 */
package com.ralvanix.cq.bl.components.usmap.entity;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;

public class USMapPopup extends USMapEntity implements USMapEntityEditable {

    //Properties constants
    private static final String PROP_POPUP_CONTENT = "popupcontent";
    private static final String MAP_TYPE = "popup";

    private String popupContent;

    @Override
    public void generateMapEntityData(Node entityNode, SlingHttpServletRequest slingRequest, PageContext pageContext, Map<String, String> statesSectorMap) throws RepositoryException {

        super.generateMapSuperEntityData(entityNode, slingRequest, pageContext, statesSectorMap);
        // Set after the common fields, so a popup's url is # whatever other properties the node
        // holds.
        this.setUrl("#");

        // Without a popupcontent property, popupContent stays null.
        if(entityNode.hasProperty(PROP_POPUP_CONTENT)){
            this.setPopupContent(entityNode.getProperty(PROP_POPUP_CONTENT).getString());
        }
    }

	@Override
	public String getMapEntityType() {
        return MAP_TYPE;
	}

	public String getPopupContent() {
		return popupContent;
	}

	public void setPopupContent(String popupContent) {
		this.popupContent = popupContent;
	}

}
