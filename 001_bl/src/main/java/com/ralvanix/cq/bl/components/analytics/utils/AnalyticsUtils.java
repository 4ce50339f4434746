/*
 * Collects analytics metadata entries by walking from the given page up through its parents and
 * using the first page whose metadata type and value are both non-empty. That page yields a
 * WT.cg_n entry with its value, plus WT.oss and WT.oss_r entries with empty values when the type
 * is search. If no page qualifies, the list is empty.
 */
package com.ralvanix.cq.bl.components.analytics.utils;

import com.ralvanix.cq.bl.components.analytics.entity.WebTreandsMetadata;
import com.day.cq.wcm.api.Page;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ValueMap;

public final class AnalyticsUtils {

	private static final String METADATA_MAIN_ATTR 		  = "WT.cg_n";
	private static final String METADATA_SEARCH_ATTR 	  = "WT.oss";
	private static final String METADATA_SEARCH_RESULTS_ATTR = "WT.oss_r";
	
	private static final String METADATA_VALUE_NAME = "webtreandsmetadatavalue";
	private static final String METADATA_TYPE_NAME = "webtreandsmetadatatype";
	private static final String METADATA_TYPE_SEARCH = "search";	
	
	private AnalyticsUtils(){
		
	}
	/**
	 * return the metadata properties set in the page properties
	 * Take into account the metadata properties by type of page
	 * 
	 * @param currentPage
	 * @return webTrendsMetadataList
	 */
	public static List<WebTreandsMetadata> getWebTreandsMetadata( Page currentPage){
		List<WebTreandsMetadata> metadataList = new ArrayList<WebTreandsMetadata>();
		
		//search for the metadata properties starting from the current page up to the root of the site
		while(currentPage != null){
			ValueMap pageProperties = currentPage.getProperties();
			
			if(pageProperties.containsKey(METADATA_TYPE_NAME)){ 
				String metadataType = pageProperties.get(METADATA_TYPE_NAME).toString();
				String metadataValue = pageProperties.get(METADATA_VALUE_NAME, "");
				
				// A page with the type key but an empty type or value is skipped, and the walk
				// continues to its parent.
				if(StringUtils.isNotEmpty(metadataType) && StringUtils.isNotEmpty(metadataValue)){
					WebTreandsMetadata metadata = new WebTreandsMetadata(METADATA_MAIN_ATTR, metadataValue);
					metadataList.add(metadata);
					
					if(StringUtils.equals(metadataType, METADATA_TYPE_SEARCH)){
						WebTreandsMetadata metadataSearchQuery = new WebTreandsMetadata(METADATA_SEARCH_ATTR, "");
						WebTreandsMetadata metadataSearchResultsCount = new WebTreandsMetadata(METADATA_SEARCH_RESULTS_ATTR, "");
				
						metadataList.add(metadataSearchQuery);
						metadataList.add(metadataSearchResultsCount);
					}
					
					// Ancestors are never consulted once a page qualifies, so a nearer page
					// overrides any setting higher up.
					break;
				}
				
			}
			
			currentPage = currentPage.getParent();
		}
		
		return metadataList;
	}

}
