/*
 * Reads mega menu configuration from repository nodes: it turns a node's children into navigation
 * links, tests whether the menu has content, and reads two panel settings. Each link gets a title,
 * a resolved URL, and optional target, CSS class and onclick values taken from like-named
 * properties. Repository failures are caught and logged or ignored rather than propagated.
 */
package com.ralvanix.cq.bl.components.megamenu.controller;

import com.ralvanix.cq.bl.common.entity.Link;
import com.ralvanix.cq.common.cq.utils.PageUtils;
import com.day.cq.wcm.api.Page;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MegaMenuController {

	//-- dependencies
	private final Logger log = LoggerFactory.getLogger(MegaMenuController.class);
	
	/* Properties Name */
    
    private static final String PROP_NAME_TITLE = "title";
    private static final String PROP_NAME_HREF = "href";
    private static final String PROP_NAME_TARGET = "target";
    private static final String PROP_NAME_AUDIENCE = "audience";
    private static final String PROP_NAME_ON_CLICK	= "onclick";
    private final static String PROP_NAME_DEFAULT_ITEM = "defaultsubmenuitem";

    /**
     * Returns links in child order; a null or childless node gives an empty list, and any
     * exception ends the walk but keeps the links built so far.
     */
    public List<Link> generateMainMegaMenuNav(Node currentNode, SlingHttpServletRequest slingRequest, PageContext pageContext){
        List<Link> linkList = new ArrayList<>();
        try {
            if ((currentNode != null) && currentNode.hasNodes()){

                NodeIterator nodeIterator = currentNode.getNodes();
                while(nodeIterator.hasNext()){
                    Node actualChildNode = nodeIterator.nextNode();

                    String resolvedPagePath = "#";
                    // Children without a title are skipped entirely.
                    if (actualChildNode.hasProperty(PROP_NAME_TITLE)) {
                        Link newLink = new Link();
                        newLink.setTitle(actualChildNode.getProperty(PROP_NAME_TITLE).getString());

                        if (actualChildNode.hasProperty(PROP_NAME_HREF)) {
                            resolvedPagePath = actualChildNode.getProperty(PROP_NAME_HREF).getString();
                        }

                        // When no href is set, "#" is passed as the path to resolve, with "#" also
                        // as the fallback argument.
                        newLink.setUrl(PageUtils.getResolvedPath(resolvedPagePath, "#", slingRequest, pageContext));

                        if (actualChildNode.hasProperty(PROP_NAME_TARGET)) {
                            newLink.setTarget(actualChildNode.getProperty(PROP_NAME_TARGET).getString());
                        }

                        if (actualChildNode.hasProperty(PROP_NAME_AUDIENCE)) {
                            newLink.setLinkClass(actualChildNode.getProperty(PROP_NAME_AUDIENCE).getString());
                        }
                        
                        if (actualChildNode.hasProperty(PROP_NAME_ON_CLICK)) {
                            newLink.setOnClick(actualChildNode.getProperty(PROP_NAME_ON_CLICK).getString());
                        }
                        
                        // Runs after the audience check, so defaultsubmenuitem overwrites an
                        // audience value in linkClass when both are present.
                        if (actualChildNode.hasProperty(PROP_NAME_DEFAULT_ITEM)) {
                            newLink.setLinkClass(actualChildNode.getProperty(PROP_NAME_DEFAULT_ITEM).getString());
                        }

                        linkList.add(newLink);
                    }
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return linkList;
    }

    /**
     * True only when the node has children and none of them has children of its own; the loop
     * stops at the first child that does, so children A with none and B with one give false.
     */
    public boolean isEmpty(Node currentNode){
        boolean isEmpty = true;

        try {
            if ((currentNode != null) && currentNode.hasNodes()){
                NodeIterator nodeIterator = currentNode.getNodes();
                while(nodeIterator.hasNext() && isEmpty){
                    Node actualChildNode = nodeIterator.nextNode();
                    isEmpty = ! actualChildNode.hasNodes();
                }
            } else {
                // A null or childless node counts as not empty.
                isEmpty = false;
            }
        } catch (RepositoryException e) {
            log.error(e.getMessage(), e);
        }

    	return isEmpty;
    }

    /**
     * True whenever the panel resource has the "twoColumnsRightPanel" property, whatever its
     * value; a missing resource or a repository error gives false.
     */
    public boolean isRightHandPanelTwoColumns(ResourceResolver resourceResolver, String rightPanelPath){

    	final String PROP_TWO_COLUMNS_RIGHT_PANEL = "twoColumnsRightPanel";

    	Resource rightPanelResource = resourceResolver.getResource(rightPanelPath);
    	if (rightPanelResource != null){

    		Node rightPanelNode = rightPanelResource.adaptTo(Node.class);
    		try {
    			return rightPanelNode.hasProperty(PROP_TWO_COLUMNS_RIGHT_PANEL);
    			

    		} catch (RepositoryException e) {
    			return false;
    		}

    	}

    	return false;
    }
    
    /**
     * Returns the page content's "loginpanelpath" value as a string, or "" when the content
     * resource or the property is absent or reading it fails.
     */
    public String getLoginPanelPath(Page currentPage) {
    	
    	final String PROP_LOGIN_PANEL_PATH = "loginpanelpath";
    	
    	Resource contentResource = currentPage.getContentResource();
    	if (contentResource != null) {
    		
    		Node contentResourceNode = contentResource.adaptTo(Node.class);
    		
    		try {
    			if (!contentResourceNode.hasProperty(PROP_LOGIN_PANEL_PATH)) {
    				return "";
    			}
    			
    			return contentResourceNode.getProperty(PROP_LOGIN_PANEL_PATH).getString();
    		} catch (Exception e) {
    			log.error(e.getMessage());
    		}
    	}
    	
    	return "";
    }
}
