package com.ralvanix.cq.bl.tagloader.controller;

import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagLoaderController {
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Takes the tag title and the full page path as parameters and loads that
	 * tag (it will create it if it does not exists) on the page properties
	 * 
	 * @param resourceResolver
	 * @param tagTitle
	 *            The title of the tag to load
	 * @param pagePath
	 *            Full path of the requested page to be tagged
	 * @return if the operation was successful or not
	 */
	public boolean loadTag(ResourceResolver resourceResolver, String tagTitle,
			String pagePath) {
		// Any exception, such as a null title, is logged and reported as false.
		try {
			// Tags live on the jcr:content child, so a page without it cannot be tagged.
			Resource pageToTagResource = resourceResolver
					.getResource(pagePath + "/jcr:content");
			if (pageToTagResource == null) {
				return false;
			}
			TagManager tagManager = resourceResolver.adaptTo(TagManager.class);
			Tag[] searchResults = tagManager.findByTitle(tagTitle).tags;
			Tag[] newTags = new Tag[1];
			// The first tag matching the title is reused; a new tag is created only when none
			// match.
			if (searchResults.length == 0) {
				Tag newTag = tagManager.createTagByTitle(tagTitle);
				newTags[0] = newTag;
			} else {
				newTags[0] = searchResults[0];
			}
			// setTags writes the whole array, so afterward the page carries only this one tag.
			tagManager.setTags(pageToTagResource, newTags, true);
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}
}
