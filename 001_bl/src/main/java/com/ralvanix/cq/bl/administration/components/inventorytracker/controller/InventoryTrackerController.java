package com.ralvanix.cq.bl.administration.components.inventorytracker.controller;

import com.day.cq.wcm.api.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InventoryTrackerController {
	
	/**
	 * Get all the children pages of the requested page
	 * @param currentPage	Page to extracts children pages
	 * @return	List of children pages
	 */
	public List<Page> getChildrenPages(Page currentPage){
		Iterator<Page> childIterator = currentPage.listChildren();
		List<Page> childrenPages = new ArrayList<>();
		
		while(childIterator.hasNext()){
			childrenPages.add(childIterator.next());
		}
		
		return childrenPages;
	}
	
	/**
	 * Removes every "/jcr:content" segment, e.g. "/content/a/jcr:content/par" becomes
	 * "/content/a/par".
	 */
	static String cleanEntityPath(String path){
		return path.replace("/jcr:content", ""); 
	}
	
	/**
	 * Cuts right after the last "/jcr:content", e.g. "/content/a/jcr:content/par/t" gives
	 * "/content/a/jcr:content". The path must contain "/jcr:content".
	 */
	static String cleanPagePath(String path){
		String jcrContent = "/jcr:content";
		return path.substring(0, path.lastIndexOf(jcrContent) + jcrContent.length());
	}
}
