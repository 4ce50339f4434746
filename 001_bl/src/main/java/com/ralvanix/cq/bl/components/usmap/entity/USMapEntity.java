/*
 * Base class for US map entities: it fills the inherited link fields from a state node and adds a
 * sector count taken from the shared state-to-sectors map. Subclasses call
 * generateMapSuperEntityData before setting their own fields.
 */
package com.ralvanix.cq.bl.components.usmap.entity;

import com.ralvanix.cq.bl.common.entity.Link;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;

public abstract class USMapEntity extends Link {
    //Properties constants
    private static final String PROP_STATE = "state";
    private static final String PROP_STATE_NAME = "statename";
    private static final String PROP_SECTORS = "sectors";

	/**
	 * Stays 1 when the state has no entry in the sector map.
	 */
	private int sectors = 1;
	/**
	 * Set to true by USMapLink when a dropdown name replaces the state name as the title.
	 */
	private boolean overwriteLinkTitle = false;
	
    protected void generateMapSuperEntityData(Node entityNode, SlingHttpServletRequest slingRequest, PageContext pageContext, Map<String, String> statesSectorMap) throws RepositoryException {
        if (entityNode.hasProperty(PROP_STATE)) {
            this.setLinkClass(entityNode.getProperty(PROP_STATE).getString());
        }
        if (entityNode.hasProperty(PROP_STATE_NAME)) {
            this.setTitle(entityNode.getProperty(PROP_STATE_NAME).getString());
        }
        // Must follow setLinkClass, because the sector lookup is keyed by linkClass, which holds
        // the state property's value.
        this.generateStateSectors(statesSectorMap);
    }
    
    /**
     * Gets the sectors of the respective state
     */
    private void generateStateSectors(Map<String, String> statesSectorMap){
    	String stateSectors = statesSectorMap.get(this.linkClass);
    	if (stateSectors != null) {
    		// A non-numeric sectors string throws NumberFormatException out of this method.
    		sectors = Integer.parseInt(stateSectors);
    	}
    }
    
    public int getSectors(){
    	return sectors;
    }

	public boolean isOverwriteLinkTitle() {
		return overwriteLinkTitle;
	}

	public void setOverwriteLinkTitle(boolean overwriteLinkTitle) {
		this.overwriteLinkTitle = overwriteLinkTitle;
	}

}
