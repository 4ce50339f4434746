/*
 * Turns the children of a US map component's map-default resource into link or popup entities.
 * Each entity is filled with its node data, the current request and page context, and a per-state
 * sector count. generateUSMap first builds the sector lookup once through getStatesSectorMap,
 * which reads it with an administrative resolver from the component's resource type plus /states.
 * It then hands that same map to every entity it creates. The request, page context and resolver
 * factory come from setters and must be set before generateUSMap runs.
 */
package com.ralvanix.cq.bl.components.usmap.controller;

import com.ralvanix.cq.bl.components.usmap.entity.USMapEntityEditable;
import com.ralvanix.cq.bl.components.usmap.entity.USMapLink;
import com.ralvanix.cq.bl.components.usmap.entity.USMapPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USMapController {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	//U.S MAP ITEM RESOURCE TYPES
    private static final String RESOURCE_TYPE_MAP_LINK = "aetna/components/global/content/USMap/USMapItemLink";
    /**
     * These resource types decide which entity class a map child becomes; children with any other
     * type are skipped.
     */
    private static final String RESOURCE_TYPE_MAP_POPUP = "aetna/components/global/content/USMap/USMapItemPopup";

    //STATES SECTORS RESOURCE
    private static final String STATES_SECTORS_RESOURCE_PATH = "/states";
    
    private SlingHttpServletRequest slingRequest;
    private PageContext pageContext;
    private ResourceResolverFactory resourceResolverFactory;

    public List<USMapEntityEditable> generateUSMap(Resource usMapResource){
    	
    	final String RESOURCE_MAP_ENTITIES = "map-default";
    	
    	List<USMapEntityEditable> mapStates = new ArrayList<USMapEntityEditable>();
    	
    	Resource usMapStates = usMapResource.getChild(RESOURCE_MAP_ENTITIES);
    	
    	// Without a map-default child, the result is an empty list.
    	if (usMapStates != null) {
    		Iterator<Resource> statesIterator = usMapStates.listChildren();
            Map<String, String> statesSectorMap = this.getStatesSectorMap(usMapResource);
    		
            while (statesIterator.hasNext()) {
                USMapEntityEditable newMapEntity = null;
                boolean hasState;
                Resource stateResource = statesIterator.next();
                String stateEntityResourceType = stateResource.getResourceType();
                
                try{
                	// Only children whose node carries a state property become entities; a
                	// repository error while checking counts as having no state.
                	hasState = stateResource.adaptTo(Node.class).hasProperty("state");
                }catch(RepositoryException e){
                	hasState = false;
                }

                if (hasState){
	                if (stateEntityResourceType.equals(RESOURCE_TYPE_MAP_LINK)) {
	                    newMapEntity = new USMapLink();
	                } else if (stateEntityResourceType.equals(RESOURCE_TYPE_MAP_POPUP)) {
	                    newMapEntity = new USMapPopup();
	                }
	                if (newMapEntity != null) {
	                	try{
	                		newMapEntity.generateMapEntityData(stateResource.adaptTo(Node.class), this.slingRequest, this.pageContext, statesSectorMap);
	                	}catch(RepositoryException e){
	                		log.error(e.getMessage(), e);
	                	}
	                	// The entity is added even when generateMapEntityData threw, so it may
	                	// hold only the fields set before the failure.
	                	mapStates.add(newMapEntity);
	                }
                }
            }
    	}
        return mapStates;
    }
    
    private Map<String, String> getStatesSectorMap(Resource usMapResource){
    	Node statesSectorsNode = null;
    	Map<String,String>  statesSectorsMap = new HashMap<String,String>();
    	ResourceResolver resolver = null;
    	
    	try {
    		resolver = this.resourceResolverFactory.getAdministrativeResourceResolver(null);
    		// For example, a resource type of a/b/USMap gives the lookup path a/b/USMap/states.
    		String statesSectorsResourcePath = usMapResource.getResourceType() + STATES_SECTORS_RESOURCE_PATH;
    		Resource statesSectorsResource = resolver.getResource(statesSectorsResourcePath);
			if(statesSectorsResource != null){
				statesSectorsNode = statesSectorsResource.adaptTo(Node.class);
	            NodeIterator statesSectorsNI = statesSectorsNode.getNodes();
	            while(statesSectorsNI.hasNext()){
	            	Node stateSector = (Node) statesSectorsNI.next();
	            	// Keys are child node names and values are the raw sectors strings; a child
	            	// without sectors throws PathNotFoundException, which ends the loop and leaves
	            	// the map with the entries read so far.
	            	statesSectorsMap.put(stateSector.getName(), stateSector.getProperty("sectors").getString());
	            }
			}
		} catch (LoginException e) {
			log.error(e.getMessage(), e);
		} catch (RepositoryException e) {
			log.error(e.getMessage(), e);
		} finally {
			// The resolver is opened in this method and closed on every path, including failures,
			// so it never outlives the call.
			if(resolver != null){
				resolver.close();
			}
		}
    	
    	return statesSectorsMap;
    }
    
    public void setSlingRequest(SlingHttpServletRequest slingRequest){
    	this.slingRequest = slingRequest;
    }
    
    public void setPageContext(PageContext pageContext){
    	this.pageContext = pageContext;
    }

	public void setResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}
    
}
