/*
 * Builds the touchpoint part of the report. For each touchpoint path from QueryManager it creates
 * a Touchpoint, names it by its location property and attaches the page that holds it. It also
 * attaches a campaign assembled from the teasers queried for that location. Each teaser yields an
 * experience record, read from the jcr:content two levels above the teaser, that carries the
 * teaser and the segments named in its cq:segments property. campaignsPerTouchpoint is shared
 * across all touchpoints handled by one controller instance, so the teaser query runs once per
 * location and touchpoints with the same location share one Campaign object.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.controller;

import com.ralvanix.cq.bl.administration.components.inventorytracker.businesslogic.EntityFactory;
import com.ralvanix.cq.bl.administration.components.inventorytracker.dataaccess.QueryManager;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Campaign;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.ExperienceTouchpointRecord;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Page;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Segment;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Teaser;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Touchpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TouchpointsController {
	/* LOGGING INSTANCE */
	private static final Logger LOG = LoggerFactory.getLogger(TouchpointsController.class);
	/* INSTANCE VARIABLES */
	private QueryManager queryManager = new QueryManager();
	private EntityFactory entityFactory = new EntityFactory();
	/**
	 * Keyed by touchpoint location (the touchpoint's name). A null value is stored when a location
	 * has no teasers, and containsKey still treats that location as done.
	 */
	private Map<String, Campaign> campaignsPerTouchpoint = new HashMap<>();
	
	/**
	 * Generate touchpoint data and extract all key components to show as part of the report
	 * @param resourceResolver	Resource resolver to query the touchpoints
	 * @return
	 */
	public List<Touchpoint> generateTouchpointsData(ResourceResolver resourceResolver){
		List<String> touchpointsPaths = queryManager.getTouchpoints(resourceResolver);
		return transformTouchpoints(touchpointsPaths, resourceResolver);
	}
	
	/**
	 * Transform the list of touchpoint paths to a list of touchpoints to show as part of the report
	 * @param touchpointPaths	List of touchpoint paths to query their data
	 * @return
	 */
	private List<Touchpoint> transformTouchpoints(List<String> touchpointPaths, ResourceResolver resourceResolver) {
		List<Touchpoint> touchpoints = new ArrayList<>();
		Resource actualResource;
		Touchpoint newTouchpoint;

		// Paths that no longer resolve to a resource are skipped without logging.
		for(String touchpointPath : touchpointPaths){
			actualResource = resourceResolver.getResource(touchpointPath);
			
			if(actualResource != null){
				newTouchpoint = (Touchpoint) entityFactory.createEntity(actualResource, Touchpoint.class);
				// Must run after createEntity: the factory sets the name from jcr:title, and this
				// call then overwrites it with the location.
				setTouchpointInfo(newTouchpoint, actualResource);
				touchpoints.add(newTouchpoint);
			}
		}
		return touchpoints;
	}

	/**
	 * Set all information of touchpoint in the entity object
	 * @param touchpoint	Entity to fill touchpoint information
	 * @param touchpointResource	Resource from where you can extract the information to go to the entity
	 */
	private void setTouchpointInfo(Touchpoint touchpoint, Resource touchpointResource){
		String PROP_TOUCHPOINT_LOCATION = "location";
		Node touchpointNode = touchpointResource.adaptTo(Node.class);
		ResourceResolver resourceResolver = touchpointResource.getResourceResolver();
		
		try {
			
			// Without a location the name keeps the jcr:title value, and that value becomes the
			// campaign cache key below.
			if(touchpointNode.hasProperty(PROP_TOUCHPOINT_LOCATION)){
				touchpoint.setName(touchpointNode.getProperty(PROP_TOUCHPOINT_LOCATION).getString());
			}

			// cleanPagePath cuts right after the last "/jcr:content", so
			// "/a/home/jcr:content/par/tp" gives "/a/home/jcr:content". cleanEntityPath below then
			// stores "/a/home".
			String newPagePath = InventoryTrackerController.cleanPagePath(touchpointResource.getPath());
			
			Resource pageResource = resourceResolver.getResource(newPagePath);
			Page newPage = (Page) entityFactory.createEntity(pageResource, Page.class);
			newPage.setPath(InventoryTrackerController.cleanEntityPath(newPage.getPath()));
			
			touchpoint.setPage(newPage);
			
			// Must follow the name assignment, because the campaign lookup is keyed on the
			// touchpoint name.
			generateTouchpointCampaigns(touchpoint, resourceResolver); 

		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Get all the campaigns related with a touchpoint
	 * @param touchpoint	Touchpoint entity to where setting the campaigns
	 * @param resourceResolver	Object for accessing database
	 */
	private void generateTouchpointCampaigns(Touchpoint touchpoint, ResourceResolver resourceResolver){
		String touchpointLocation = touchpoint.getName();
		List<String> teaserPaths;
		Teaser newTeaser;
		Resource actualResource;
		ExperienceTouchpointRecord newExperienceTouchpointRecord;
		Campaign newCampaign = null;
		
		// Teasers are queried and entities built only the first time a location is seen; later
		// touchpoints with that location reuse the cached campaign.
		if(!campaignsPerTouchpoint.containsKey(touchpointLocation)){
			teaserPaths = queryManager.getTeasersOfTouchpoint(resourceResolver, touchpointLocation);
			
			for(String teaserPath : teaserPaths){
				actualResource = resourceResolver.getResource(teaserPath);
				newTeaser = (Teaser) entityFactory.createEntity(actualResource, Teaser.class);
				newTeaser.setPath(InventoryTrackerController.cleanEntityPath(newTeaser.getPath()));
				
				// The jcr:content child two levels above the teaser resource is read as the
				// experience.
				actualResource = actualResource.getParent().getParent().getChild("jcr:content");
				newExperienceTouchpointRecord = (ExperienceTouchpointRecord) entityFactory.createEntity(actualResource, ExperienceTouchpointRecord.class);
				newExperienceTouchpointRecord.setPath(InventoryTrackerController.cleanEntityPath(newExperienceTouchpointRecord.getPath()));
				
				newExperienceTouchpointRecord.setTeaser(newTeaser);
				// Passed here while actualResource still points at the experience content, before
				// it is reassigned to the campaign content below.
				generateExperienceSegments(newExperienceTouchpointRecord, actualResource, resourceResolver); //Assigns segments for this experience
				
				// The campaign is resolved only from the first teaser (two more levels above its
				// experience content), and every later experience record for this location is
				// added to that one campaign.
				if(newCampaign == null){
					actualResource = actualResource.getParent().getParent().getChild("jcr:content");
					newCampaign = (Campaign) entityFactory.createEntity(actualResource, Campaign.class);
					newCampaign.setPath(InventoryTrackerController.cleanEntityPath(newCampaign.getPath()));
				}
				
				newCampaign.getExperienceTouchpointRecords().add(newExperienceTouchpointRecord);
			}
			
			// With an empty teaser list, newCampaign is still null, so null is cached and set on
			// the touchpoint.
			campaignsPerTouchpoint.put(touchpointLocation, newCampaign);
		}
		
		// Touchpoints sharing a location receive the same Campaign instance, so any change to it
		// shows on all of them.
		touchpoint.setCampaign(campaignsPerTouchpoint.get(touchpointLocation));
	}

	/**
	 * Reads cq:segments from the experience content node; each value is a segment path turned into
	 * a Segment entity.
	 */
	private void generateExperienceSegments(ExperienceTouchpointRecord experience, Resource experienceResource, ResourceResolver resourceResolver){
		String PROP_SEGMENTS = "cq:segments";
		Node experienceNode = experienceResource.adaptTo(Node.class);
		Property segmentsProperty;
		
		try {
			if(experienceNode.hasProperty(PROP_SEGMENTS)){
				segmentsProperty = experienceNode.getProperty(PROP_SEGMENTS);
				
				// The branch is needed because JCR throws ValueFormatException when getString is
				// called on a multi-valued property or getValues on a single-valued one.
				if(segmentsProperty.isMultiple()){
					Value[] segmentsValues = segmentsProperty.getValues();
					for(Value segmentValue : segmentsValues){
						setSegmentToExperience(experience, segmentValue.getString(), resourceResolver);
					}
				} else {
					setSegmentToExperience(experience, segmentsProperty.getString(), resourceResolver);
				}
			}
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Paths that do not resolve are dropped, so the experience lists only segments that exist.
	 */
	private void setSegmentToExperience(ExperienceTouchpointRecord experience, String segmentPath, ResourceResolver resourceResolver){
		Segment newSegment = generateSegmentFromString(segmentPath, resourceResolver);
		if(newSegment != null){
			experience.getSegments().add(newSegment);
		}
	}

	private Segment generateSegmentFromString(String segmentPath, ResourceResolver resourceResolver) {
		Resource segmentResource = resourceResolver.getResource(segmentPath);
		
		if(segmentResource != null){
			// Entity data is read from the segment's jcr:content, and cleanEntityPath strips that
			// suffix again, so "/a/seg" is stored with path "/a/seg".
			segmentResource = segmentResource.getChild("jcr:content");
			Segment newSegment = (Segment) entityFactory.createEntity(segmentResource, Segment.class);
			newSegment.setPath(InventoryTrackerController.cleanEntityPath(newSegment.getPath()));
			return newSegment;
		}
		
		return null;
	}
}
