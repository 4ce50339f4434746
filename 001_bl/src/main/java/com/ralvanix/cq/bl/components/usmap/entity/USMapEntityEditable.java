/*
 * Contract the map controller uses to fill any map entity from its node, request, page context and
 * sector map, and to report the entity's kind, which is link or popup in the shown
 * implementations.
 */
package com.ralvanix.cq.bl.components.usmap.entity;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;

public interface USMapEntityEditable{
	
	public void generateMapEntityData(Node entityNode, SlingHttpServletRequest slingRequest, PageContext pageContext, Map<String, String> statesSectorsMap) throws RepositoryException;
	public String getMapEntityType();
	
}
