package com.ralvanix.cq.bl.administration.components.inventorytracker.controller;

import com.ralvanix.cq.bl.administration.components.inventorytracker.businesslogic.EntityFactory;
import com.ralvanix.cq.bl.administration.components.inventorytracker.dataaccess.QueryManager;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Campaign;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.ExperienceSegmentRecord;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Page;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Segment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the segment report: each segment, its rewritten rule code, the campaigns whose
 * experiences use it, and those campaigns' pages.
 */
public class SegmentsController {
	/* LOGGING INSTANCE */
	private static final Logger LOG = LoggerFactory.getLogger(SegmentsController.class);
	/* CONSTANTS */
	private static final String RESOURCE_TYPE_SCRIPT = "cq/personalization/components/traits/script";
	private static final String PROP_SCRIPT = "script";
	private static final String TRAITS_PATH = "/traits.html";
	/* INSTANCE VARIABLES */
	private QueryManager queryManager = new QueryManager();
	/**
	 * Keyed by cleaned campaign path and kept for the controller's lifetime. Each campaign's pages
	 * are queried once for all segments.
	 */
	private Map<String, List<Page>> pagesLinkedToCampaign = new HashMap<>(); //Map of pages by campaign to avoid multiple database access
	
	/**
	 * Generate segment data and extract all key components to show as part of the report
	 * @param resourceResolver	Resource resolver to query the segments
	 * @return
	 */
	public List<Segment> generateSegmentsData(ResourceResolver resourceResolver){
		List<String> segmentsPaths = queryManager.getSegments(resourceResolver);
		return transformSegments(segmentsPaths, resourceResolver);
	}
	
	/**
	 * Transform the list of segment paths to a list of segments to show as part of the report
	 * @param segmentPaths	List of segment paths to query their data
	 * @return
	 */
	private List<Segment> transformSegments(List<String> segmentPaths, ResourceResolver resourceResolver){
		List<Segment> segments = new ArrayList<>();
		Resource actualResource;
		Segment newSegment;
		EntityFactory entityFactory = new EntityFactory();

		for(String segmentPath : segmentPaths){
			actualResource = resourceResolver.getResource(segmentPath);
			// Paths that no longer resolve are skipped without an entry.
			if(actualResource != null){
				newSegment = (Segment) entityFactory.createEntity(actualResource, Segment.class);
				// Built from the uncleaned entity path, e.g. "/x/seg" gives "/x/seg/traits.html".
				newSegment.setSegmentationRulesPath(newSegment.getPath() + TRAITS_PATH);
				newSegment.setSegmentationRulesCode(getSegmentRulesCode(actualResource));
				segments.add(newSegment);
				setSegmentCampaignInfo(newSegment, resourceResolver);
			}
		}
		return segments;
	}
		

	/**
	 * Get the segmentation rules
	 * @param segmentResource	Segment resource 
	 * @return
	 */
	private List<String> getSegmentRulesCode(Resource segmentResource){
		List<String> segmentationRulesCode = new ArrayList<>();
		getSegmentRulesCode(segmentResource, segmentationRulesCode);
		return segmentationRulesCode;
	}
	
	/**
	 * Get the segmentation rules
	 * @param resource	Resource to extract the script rule code
	 * @param segmentationRulesCode	Current segmentationRules code to be modifier
	 */
	private void getSegmentRulesCode(Resource resource, List<String> segmentationRulesCode){
		Iterator<Resource> childrenIterator = resource.listChildren();
		Resource actualResource;
		String newCodeSnippet;
		while(childrenIterator.hasNext()){
			actualResource = childrenIterator.next();
			if(actualResource.isResourceType(RESOURCE_TYPE_SCRIPT)){
				newCodeSnippet = transformSegmentationRule(actualResource);
				if(newCodeSnippet != null){
					segmentationRulesCode.add(newCodeSnippet);
				}
				System.out.println(actualResource.getResourceType());
			}
			else{
				getSegmentRulesCode(actualResource, segmentationRulesCode);
			}
		}
	}
	
	/**
	 * Rewrite a script trait condition on ClientContext.get into a ClientContext.set call
	 * @param scriptResource	Script trait resource
	 * @return	Rewritten code, or null if the script is missing or not supported
	 */
	private String transformSegmentationRule(Resource scriptResource){
		Node scriptNode = scriptResource.adaptTo(Node.class);
		try {
			
			if(!scriptNode.hasProperty(PROP_SCRIPT)){
				return null;
			}
			
			String scriptCode = scriptNode.getProperty(PROP_SCRIPT).getString();
			
			if(!scriptCode.contains("ClientContext.get") || scriptCode.contains("!=") || scriptCode.contains("/geolocation") ){
				return null;
			}
			
			
			scriptCode = scriptCode.trim();
			// Every space is removed, including spaces inside string literals.
			scriptCode = scriptCode.replaceAll(" ", "");
			scriptCode = scriptCode.replaceAll("\"", "'");
			// A test that the value does not contain a text can't be rewritten as a set, as "!="
			// can't.
			if(scriptCode.contains("==-1")){
				return null;
			}
			
			// These removals must come before the ")==" rewrite; otherwise ")==-1" would become ",
			// -1". For example, ClientContext.get('a').indexOf('b')>-1 becomes
			// ClientContext.set('a', 'b');.
			scriptCode = scriptCode.replaceAll("\\)==-1", "");
			scriptCode = scriptCode.replaceAll("\\)>-1", "");
			scriptCode = scriptCode.replaceAll("\\).indexOf\\(" , ", ");
			// "===" is handled before "==" so no stray "=" is left. For example,
			// ClientContext.get("k") == "v" becomes ClientContext.set('k', 'v');.
			scriptCode = scriptCode.replaceAll("\\)===" , ", ");
			scriptCode = scriptCode.replaceAll("\\)==" , ", ");
			scriptCode = scriptCode.replaceAll("ClientContext.get" , "ClientContext.set");
			scriptCode = scriptCode + ");";
			
			return scriptCode;
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Set campaigns information related to the segment
	 * @param segment			Segment to extract the campaign information
	 * @param resourceResolver	Resource resolver to ask for page information
	 */
	private void setSegmentCampaignInfo(Segment segment, ResourceResolver resourceResolver){
		List<String> experiencePaths;
		Resource experienceResource;
		Campaign actualCampaign;
		// Keyed by cleaned path, so several experiences of one campaign are collected under a
		// single Campaign object.
		Map<String, Campaign> campaigns = new HashMap<>(); //To avoid repeating campaigns after getting them
		ExperienceSegmentRecord newExperienceSegmentRecord;
		Resource campaignResource;
		EntityFactory entityFactory = new EntityFactory();
		
		experiencePaths = queryManager.getExperiencesLinkedToSegment(resourceResolver, InventoryTrackerController.cleanEntityPath(segment.getPath()));
		
		for(String experiencePath : experiencePaths){
			experienceResource = resourceResolver.getResource(experiencePath);
			
			if(experienceResource != null){
				// The campaign's content node is expected two levels above the experience
				// resource.
				campaignResource = experienceResource.getParent().getParent().getChild("jcr:content");
				
				newExperienceSegmentRecord = (ExperienceSegmentRecord) entityFactory.createEntity(experienceResource, ExperienceSegmentRecord.class);
				
				// The lookup uses the cleaned path because that is the key stored below.
				if(campaigns.containsKey(InventoryTrackerController.cleanEntityPath(campaignResource.getPath()))){
					actualCampaign = campaigns.get(InventoryTrackerController.cleanEntityPath(campaignResource.getPath()));
				}
				else{
					actualCampaign = (Campaign) entityFactory.createEntity(campaignResource, Campaign.class);
					actualCampaign.setPath(InventoryTrackerController.cleanEntityPath(actualCampaign.getPath()));
					campaigns.put(actualCampaign.getPath(), actualCampaign);
				}
				
				// Records of the same campaign, even across segments, receive the same cached list
				// instance. Changing it changes it for all of them.
				newExperienceSegmentRecord.setPages(getPagesLinkedToCampaign(actualCampaign.getPath(), resourceResolver));
				newExperienceSegmentRecord.setPath(InventoryTrackerController.cleanEntityPath(newExperienceSegmentRecord.getPath()));
				actualCampaign.getExperienceSegmentRecords().add(newExperienceSegmentRecord);
			}
		}
		
		// Campaign order follows HashMap iteration, not query order.
		segment.setCampaigns(new ArrayList<>(campaigns.values()));
	}


	/**
	 * Obtain properties of all pages linked to a campaign
	 * @param campaignPath		Path of the campaign to find the pages
	 * @param resourceResolver	Resource resolver to query pages
	 * @return	List of entity pages found
	 */
	private List<Page> getPagesLinkedToCampaign(String campaignPath, ResourceResolver resourceResolver){
		// A cached list is returned as the same instance, not a copy.
		if(pagesLinkedToCampaign.containsKey(campaignPath)){
			return pagesLinkedToCampaign.get(campaignPath);
		}
		
		List<String> pagesLinkedToCampaignPaths = queryManager.getPagesLinkedToCampaign(resourceResolver, campaignPath);
		EntityFactory entityTransformer = new EntityFactory();
		Map<String, Page> pages = new HashMap<>(); //Map to avoid repeating pages
		Page newPageEntity;
		String cleanedPagePath;
		
		for(String pagePath : pagesLinkedToCampaignPaths){
			// Several hits inside one page collapse to that page's content node, e.g.
			// ".../p/jcr:content/a" and ".../p/jcr:content/b" both give ".../p/jcr:content". Each
			// page is listed once.
			cleanedPagePath = InventoryTrackerController.cleanPagePath(pagePath);
			
			if(!pages.containsKey(cleanedPagePath)){
				newPageEntity = (Page) entityTransformer.createEntity(resourceResolver.getResource(cleanedPagePath), Page.class);
				newPageEntity.setPath(InventoryTrackerController.cleanEntityPath(newPageEntity.getPath()));
				pages.put(cleanedPagePath, newPageEntity);
			}
		}
		
		// Page order follows HashMap iteration. The list is cached before returning.
		List<Page> finalPageList = new ArrayList<>(pages.values());
		pagesLinkedToCampaign.put(campaignPath, finalPageList);
		return finalPageList;
	}
}
