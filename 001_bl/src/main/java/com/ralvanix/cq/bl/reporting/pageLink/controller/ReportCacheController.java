/*
 * Builds and maintains a link report cache in the repository under /var/report-cache/page-links.
 * generateReportCache first checks a "running" flag on that folder, then wipes and recreates the
 * folder. Next it scans each data path: the path itself when it is a page, then every page a query
 * finds under it. Links found through PageLinkUtil are stored below the cache path plus the page
 * path. The folder also holds lastSyncDate and pathFilters, which loadReportCache copies into a
 * ReportCache object. rcNode is shared by all methods and is re-fetched whenever the folder may
 * have been recreated.
 */
package com.ralvanix.cq.bl.reporting.pageLink.controller;

import com.ralvanix.cq.bl.reporting.pageLink.entity.ComponentLinks;
import com.ralvanix.cq.bl.reporting.pageLink.entity.ReportCache;
import com.day.cq.commons.jcr.JcrConstants;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.wcm.api.NameConstants;
import com.day.cq.wcm.api.Page;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCacheController {

	/**
	 * Logger instance.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

	private static final String PAGE_LINK_RESULT_TEXT = "PageLinkResult-";
	private static final String REPORT_CACHE_PATH = "/var/report-cache/page-links";
	private static final String LAST_SYNC_PROP = "lastSyncDate";
	public static final String FILTER_PATH_PROP = "pathFilters";
	public static final String IS_RUNNING = "running";

	/**
	 * Replaced by isRunning and cleanReportCache, because removing the folder leaves any earlier
	 * node object pointing at a deleted item.
	 */
	private Node rcNode;

	private ReportCache reportCache;

	/**
	 * Counts saved ComponentLinks across the whole life of this instance.
	 */
	private int nodeID = 0;

	public ReportCacheController(final Session session) {
		try {
			// Creates the folder and saves at once if it is absent. On failure rcNode stays null.
			rcNode = JcrUtil.createPath(REPORT_CACHE_PATH, "sling:Folder", "sling:Folder", session, true);
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
	}

	public ReportCache getReportCache() {
		return reportCache;
	}

	public void loadReportCache() throws ValueFormatException, PathNotFoundException, RepositoryException {
		// A new ReportCache is built on every call. Properties absent from the folder leave the
		// matching fields unset.
		reportCache = new ReportCache();
		if (rcNode.hasProperty(LAST_SYNC_PROP)) {
			reportCache.setLastSyncDate(rcNode.getProperty(LAST_SYNC_PROP).getDate());
		}
		if (rcNode.hasProperty(FILTER_PATH_PROP)) {
			reportCache.setFilterPath(rcNode.getProperty(FILTER_PATH_PROP).getString());
		}
	}
	
	/**
	 * A repository error is reported as running, so that no generation starts and wipes the cache
	 * while the flag can't be read.
	 */
	public boolean isRunning(Session session) {
		boolean isRunning = false;
		try {
			// The folder is recreated if absent, so the check still works after a wipe.
			rcNode = JcrUtil.createPath(REPORT_CACHE_PATH, "sling:Folder", "sling:Folder", session, true);
			if (rcNode.hasProperty(IS_RUNNING)) {
				// Only the exact string "true" counts as running.
				isRunning = rcNode.getProperty(IS_RUNNING).getString().equals("true");
			}
		} catch (RepositoryException e) {
			isRunning = true;
		}
		return isRunning;
	}

	public void cleanReportCache(final Session session) {
		try {
			rcNode = JcrUtil.createPath(REPORT_CACHE_PATH, "sling:Folder", "sling:Folder", session, true);
			// The flag is set and saved before the tree is removed, so a concurrent isRunning sees
			// "true" during the wipe.
			rcNode.setProperty(IS_RUNNING, "true");
			session.save();			
			// Removes the whole cache tree, including lastSyncDate, pathFilters and every saved
			// result.
			session.removeItem(REPORT_CACHE_PATH);			
			session.save();
			rcNode = JcrUtil.createPath(REPORT_CACHE_PATH, "sling:Folder", "sling:Folder", session, true);
			// Reloading here leaves the ReportCache empty, because the new folder has no
			// properties yet.
			loadReportCache();
			rcNode.setProperty(IS_RUNNING, "true");
			session.save();
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
	}

	public void generateReportCache(Resource resource, String[] dataPaths) {
		QueryBuilder builder = resource.getResourceResolver().adaptTo(QueryBuilder.class);
		Session session = resource.getResourceResolver().adaptTo(Session.class);
					
		// A run is skipped entirely while the flag reads "true". It is set back to "false" in the
		// finally block below, even when the scan fails.
		if (!isRunning(session)) {
			cleanReportCache(session);
			try {
				for (String dataPath : dataPaths) {

					String nodeType;
					try {
						// A missing resource gives a NullPointerException and an unreadable node a
						// RepositoryException. Either way nodeType becomes "" and the direct page
						// scan is skipped.
						nodeType = resource.getResourceResolver().getResource(dataPath).adaptTo(Node.class)
								.getProperty(JcrConstants.JCR_PRIMARYTYPE).getString();
					} catch (RepositoryException e1) {
						nodeType = "";
					} catch (NullPointerException e) {
						nodeType = "";
					}

					// The data path itself is scanned here when it is a page. The query below then
					// collects pages under dataPath.
					if (nodeType.equals(NameConstants.NT_PAGE)) {
						Page mainP = resource.getResourceResolver().getResource(dataPath).adaptTo(Page.class);
						List<ComponentLinks> list = PageLinkUtil.searchPageLinks(mainP);
						saveLinks(session, dataPath, list);
					}

					Map<String, String> map = new HashMap<String, String>();
					map.put(PageLinkUtil.PATH_PARAM, dataPath);
					map.put(PageLinkUtil.TYPE_PARAM, NameConstants.NT_PAGE);

					Query query = builder.createQuery(PredicateGroup.create(map), session);
					query.setHitsPerPage(0);
					SearchResult result = query.getResult();
					for (final Hit hit : result.getHits()) {
						try {
							Page p = hit.getResource().adaptTo(Page.class);
							List<ComponentLinks> list = PageLinkUtil.searchPageLinks(p);
							// Results for each page go under the cache path plus that page's own
							// path.
							saveLinks(session, hit.getPath(), list);
						
						} catch (RepositoryException e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				try {
					// Runs even if the scan failed. lastSyncDate always records the end of the
					// attempt, and the reload makes getReportCache show it.
					rcNode.setProperty(LAST_SYNC_PROP, GregorianCalendar.getInstance());
					rcNode.setProperty(IS_RUNNING, "false");				
					loadReportCache();
					session.save();
				} catch (RepositoryException e) {				
					e.printStackTrace();
				}
			}
		}
	}

	private void saveLinks(final Session session, String dataPath, List<ComponentLinks> list) {
		boolean hasLinks = false;
		int i = 0;
		// Stops at the first entry that has links. For a list whose entries have none, nothing is
		// written and no folder is created.
		while (!hasLinks && i < list.size()) {
			if (list.get(i).hasLinks()) {
				hasLinks = true;
			}
			i++;
		}

		if (hasLinks) {
			try {
				// For example, "/content/site/page" is stored at
				// "/var/report-cache/page-links/content/site/page".
				Node reportNode = JcrUtil.createPath(REPORT_CACHE_PATH + dataPath, "sling:Folder", "sling:Folder",
						session, true);
				for (ComponentLinks cl : list) {
					// nodeID is never reset on this instance, so names run PageLinkResult-0-, -1-,
					// and so on, unique across all pages in one run; the hyphen keeps the link
					// index that follows apart from the id.
					cl.savetoReportCache(reportNode, PAGE_LINK_RESULT_TEXT + nodeID + "-");
					nodeID++;
				}
			} catch (RepositoryException e) {
				e.printStackTrace();
			}
		}
		
	}

}
