package com.ralvanix.cq.bl.scraping.controller;

import com.ralvanix.cq.common.cq.utils.PageUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects resolvable fileReference values under a content root and maps them for the current
 * request.
 */
public class ResponsiveScrappedImagesController {
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Performs the Search of nt:base entries under the given content Root and
	 * returns the list of scraped images
	 * 
	 * @param request
	 * @param contentRoot
	 * @return the list of scraped images
	 */
	public List<String> generateResponsiveScrappedImages(
			SlingHttpServletRequest request, String contentRoot) {
		final String PROP_FILE_REFERENCE = "fileReference";
		List<String> scrappedImages = new ArrayList<String>();
		ResourceResolver resourceResolver = request.getResourceResolver();
		// Any failure ends the scan early, and the images gathered so far are still returned.
		try {
			NodeIterator resultIterator = searchImages(resourceResolver,
					contentRoot);
			if (resultIterator != null) {
				while (resultIterator.hasNext()) {
					Node actualResult = resultIterator.nextNode();
					if (actualResult.hasProperty(PROP_FILE_REFERENCE)) {
						String actualImageSource = actualResult.getProperty(
								PROP_FILE_REFERENCE).getString();
						// References that no longer resolve to a resource are dropped without
						// notice.
						if (resourceResolver.getResource(actualImageSource) != null) {
							actualImageSource = PageUtils
									.getMappedAbsoutePath(actualImageSource,
											request);
							scrappedImages.add(actualImageSource);
						}
					}
				}
			}
		} catch (Exception e) {
			//There was an error trying to recieve the right scrapped images. Returing empty list
			log.error(e.getMessage(), e);
		}

		return scrappedImages;
	}

	/**
	 * Performs the Search of nt:base entries under the given content Root and
	 * returns the NodeIterator of results
	 * 
	 * @param resourceResolver
	 * @param contentRoot
	 * @return the list of nt:base entries
	 */
	private NodeIterator searchImages(ResourceResolver resourceResolver,
			String contentRoot) {
		Session session = null;
		try {
			session = resourceResolver.adaptTo(Session.class);
			// A missing root returns null, which the caller treats as no images.
			if (!session.nodeExists(contentRoot)) {
				return null;
			}
			final String rootPath = session.getNode(contentRoot).getPath();
			// ISDESCENDANTNODE excludes the root node itself, so a fileReference on the root is
			// never found.
			final String STR_QUERY = "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE(["
					+ rootPath + "]) and s.fileReference is not null";
			QueryManager queryManager = session.getWorkspace()
					.getQueryManager();
			Query query = queryManager.createQuery(STR_QUERY,
					Query.JCR_SQL2);
			QueryResult queryResult = query.execute();
			if (queryResult == null) {
				return null;
			}
			return queryResult.getNodes();
		} catch (RepositoryException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
