/*
 * Collects the links found in one component of a page and writes each one as a row under a report
 * cache node. A caller adds links through getLinks(), sets the page and the component node, then
 * calls savetoReportCache. Both page and node must be set before saving, because every row reads
 * component and page details from them. Each link becomes an nt:unstructured child that holds the
 * link's attributes, the component's resource type and path, the page's title, path and
 * replication status, and a template title.
 */
package com.ralvanix.cq.bl.reporting.pageLink.entity;

import com.ralvanix.cq.bl.common.entity.Link;
import com.ralvanix.cq.bl.reporting.pageLink.controller.PageLinkUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.components.Component;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.version.VersionException;

public class ComponentLinks {
	/**
	 * Starts empty and has no setter, so callers add links to the list returned by getLinks();
	 * hasLinks() reads its size.
	 */
	private List<Link> links = new ArrayList<Link>();
	private Page page;
	private Component component;
	private Node node;

	public List<Link> getLinks() {
		return links;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public boolean hasLinks() {
		return links.size() != 0;
	}

	public void savetoReportCache(Node reportCache, String nodeNamePrefix)
			throws ItemExistsException, PathNotFoundException,
			VersionException, ConstraintViolationException, LockException,
			RepositoryException {
		// Suffix for child names, so prefix "link" gives link0, link1 and so on; it restarts at 0
		// on each call.
		int i = 0;
		for (Link l : links) {
			Node n = reportCache.addNode(nodeNamePrefix + "" + i,
					"nt:unstructured");
			n.setProperty("href", l.getUrl());
			n.setProperty("link_text", l.getTitle());
			n.setProperty("target", l.getTarget());
			n.setProperty("class", l.getLinkClass());
			n.setProperty("onclick", l.getOnClick());
			// Adding component info
			n.setProperty("componentType",PageLinkUtil.getProperty(node, "sling:resourceType", ""));
			// Makes the component path relative to the page content, so page /content/site/home
			// with node /content/site/home/jcr:content/par/text gives "par/text".
			n.setProperty("componentPath", node.getPath().replaceFirst(
					page.getPath() + "/jcr:content/", ""));
			n.setProperty("page", page.getTitle());
			n.setProperty("pagePath", page.getPath());
			// Adding page info
			String lastReplicationAction;
			try {
				// Any exception here, including a missing property, leads to the value
				// "Deactivate".
				lastReplicationAction = page.getContentResource()
						.adaptTo(Node.class)
						.getProperty("cq:lastReplicationAction").getString();
			} catch (Exception ex) {
				// If no property is found the node seems to be deactivated
				lastReplicationAction = "Deactivate";
			}
			n.setProperty("pageStatus", lastReplicationAction);
			String templateTitle = "";
			if (page.getTemplate() != null) {
				templateTitle = page.getTemplate().getTitle();
			} else {
				// With no template, the name of the component node's grandparent is used as the
				// template title.
				templateTitle = node.getParent().getParent().getName();
			}
			n.setProperty("template", templateTitle);
			// Saves after each link, so rows written before a later failure stay stored.
			n.getSession().save();
			i++;
		}
	}

}
