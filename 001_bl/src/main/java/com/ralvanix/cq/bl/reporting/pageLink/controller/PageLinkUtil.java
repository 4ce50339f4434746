/*
 * Collects the hyperlinks held by the components under one page's content node. A single
 * QueryBuilder OR-group finds every node that has any of the listed text, href or link-list
 * properties, or whose sling:resourceType is one of the listed component types. Each hit is then
 * mined four ways: HTML in text properties is parsed for anchor tags; href properties are read
 * along with their sibling title, target, onclick and class properties; link-list properties are
 * expanded through ListController or MenuLinkController; and matching component types contribute
 * the "links" children of their definition under /apps. Only hits that yield at least one link are
 * returned, each as a ComponentLinks tied to the page and node.
 */
package com.ralvanix.cq.bl.reporting.pageLink.controller;

import com.ralvanix.cq.bl.common.entity.Link;
import com.ralvanix.cq.bl.reporting.pageLink.entity.ComponentLinks;
import com.ralvanix.cq.bl.widgets.list.controller.ListController;
import com.ralvanix.cq.bl.widgets.list.entity.ListItem;
import com.ralvanix.cq.bl.widgets.menulink.controller.MenuLinkController;
import com.ralvanix.cq.bl.widgets.menulink.entity.MenuLink;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.wcm.api.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageLinkUtil {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private static final String LINK_TARGET = "target";
	private static final String LINK_ON_CLICK = "onclick";
	private static final String LINK_CLASS = "class";
	public static final String PATH_PARAM = "path";
	public static final String TYPE_PARAM = "type";
	public static final String PROP_RESOURCE_TYPE = "sling:resourceType";

	/**
	 * Formatted with a running number, e.g. 1 gives "group.1_property". All predicates therefore
	 * share one group.
	 */
	private static final String GROUP_PROPERTY = "group.%d_property";
	private static final String[] TEXT_PROPERTIES = { "text", "rtText", "html" };
	private static final String[] HREF_PROPERTIES = { "href", "link", "steptitleURL" };
	/**
	 * Rows line up by index with HREF_PROPERTIES. Each row names the title, target, onclick and
	 * class properties for that href property. So "href" and "link" take their title from "text",
	 * and "steptitleURL" takes it from "stepTitle".
	 */
	private static final String[][] HREF_OTHER_PROPERTIES = { { "text", "target", "onclick", "class" },
			{ "text", "target", "onclick", "class" }, { "stepTitle", "target", "onclick", "class" } };

	private static final String[] HREF_LIST_PROPERTIES = { "links",
			"menuLinks" };
	private static final String[] HARD_CODED_RESOURCES = {
			"aetna/components/global/content/support",
			"aetna/components/global/content/topicRouter",
			"aetna/components/global/content/USMapStateSelector",
			"aetna/components/global/content/USMapStateSelector-modal",
			"aetna/components/global/content/menu" };

	public PageLinkUtil() {

	}

	/**
	 * Returns an empty list when the page is null or has no content node. Otherwise the list holds
	 * one entry per matching component that produced links.
	 */
	public static List<ComponentLinks> searchPageLinks(final Page currentPage) {
		List<ComponentLinks> clList = new ArrayList<ComponentLinks>();
		if (currentPage != null && currentPage.hasContent()) {
			QueryBuilder builder = currentPage.getContentResource().getResourceResolver()
					.adaptTo(QueryBuilder.class);
			Session session = currentPage.getContentResource().getResourceResolver()
					.adaptTo(Session.class);
			Query query;

			Map<String, String> map = new HashMap<String, String>();
			map.put(PATH_PARAM, currentPage.getContentResource().getPath());
			// With p.or the group matches a node if any single predicate in it matches, not all of
			// them.
			map.put("group.p.or", "true");
			int propertyNum = 1;
			// Add Text Properties and Handle Searches on even those properties
			// that contain any inner free text string (using like operator)
			//
			for (String inProp : TEXT_PROPERTIES) {
				String groupProperty = String.format(GROUP_PROPERTY, propertyNum);
				map.put(groupProperty, inProp);
				map.put(groupProperty + "." + "operation", "like");
				// A "like" with "%" matches any value, so this predicate only requires the
				// property to exist. The three text properties take numbers 1 to 3.
				map.put(groupProperty + "." + "value", "%");
				propertyNum++;
			}
			// Add Href Properties of the components to be synched to the group
			// list
			for (String inProp : HREF_PROPERTIES) {
				String groupProperty = String.format(GROUP_PROPERTY, propertyNum);
				map.put(groupProperty, inProp);
				map.put(groupProperty + "." + "operation", "like");
				map.put(groupProperty + "." + "value", "%");
				// The href properties continue the numbering as 4 to 6.
				propertyNum++;
			}
			
			for (String inProp : HREF_LIST_PROPERTIES) {
				String groupProperty = String.format(GROUP_PROPERTY, propertyNum);
				map.put(groupProperty, inProp);
				map.put(groupProperty + "." + "operation", "like");
				map.put(groupProperty + "." + "value", "%");
				// The list properties take 7 and 8, so propertyNum ends at 9.
				propertyNum++;
			}
			// Filter also components that has 'sling:resourceType' property set
			// to one of HARD_CODED_RESOURCES values
			
			
			String groupProperty = String.format(GROUP_PROPERTY, propertyNum );				
			map.put(groupProperty, PROP_RESOURCE_TYPE );
			for (int i=0;i<HARD_CODED_RESOURCES.length;i++) {
				// One property predicate, group.9_property, with values 1_value to 5_value. A node
				// matches when its resource type equals any of them.
				map.put(groupProperty + "." + (i+1) + "_" + "value", HARD_CODED_RESOURCES[i] );	
			}

			query = builder.createQuery(PredicateGroup.create(map), session);
			// A hits-per-page of 0 returns every hit at once instead of a first page.
			query.setHitsPerPage(0);

			SearchResult result = query.getResult();

			for (final Hit hit : result.getHits()) {
				try {
					ComponentLinks cl = new ComponentLinks();
					cl.setPage(currentPage);
					cl.setNode(hit.getNode());
					//----------------------------------------------------------------------
					// Extract Information Node of Type 1 - First we search on
					// some free text nodes
					//----------------------------------------------------------------------
					for (String inProp : TEXT_PROPERTIES) {
						if (cl.getNode().hasProperty(inProp)) {
							// The property's string value is treated as HTML and every anchor in
							// it is added.
							getTextLinks(cl.getNode().getProperty(inProp).getValue().getString(), cl);
						}
					}
					//----------------------------------------------------------------------
					// Extract Information Node of Type 2. We search also on
					// some fixed nodes containing web links
					//----------------------------------------------------------------------
					int i=0;
					// i is the row index into HREF_OTHER_PROPERTIES, so it advances for every href
					// property whether present or not.
					for (String inProp : HREF_PROPERTIES) {
						if (cl.getNode().hasProperty(inProp)) {
							getHrefLinks(inProp,i, cl);
						}
						i++;
					}
					
					//----------------------------------------------------------------------
					// Extract Information Node of Type 3. We search also on
					// some properties holding lists of web links
					//----------------------------------------------------------------------
					for (String inProp : HREF_LIST_PROPERTIES) {
						if (cl.getNode().hasProperty(inProp)) {
							getHrefListLinks(inProp, cl, currentPage.getContentResource().getResourceResolver());
						}
					}
					//----------------------------------------------------------------------
					// Get other embedded links staring from the hard coded resource path
					//----------------------------------------------------------------------
					for (String inResType : HARD_CODED_RESOURCES) {
						if (cl.getNode().hasProperty(PROP_RESOURCE_TYPE)
								&& inResType.equals(cl.getNode().getProperty(PROP_RESOURCE_TYPE).getString())) {
							// The definition is resolved by prefixing "/apps/". For example, a
							// type "x/components/menu" is read from "/apps/x/components/menu".
							Resource res = currentPage.getContentResource().getResourceResolver().getResource("/apps/"+inResType);
							Node component = res.adaptTo(Node.class);							
							getHardCodeLinks(component, cl);
						}
						i++;
					}
					// Components whose properties exist but yield no link are dropped here.
					if (cl.hasLinks())
						clList.add(cl);
				} catch (RepositoryException e) {
					// A repository error loses only the current hit; the loop carries on with the
					// rest.
					e.printStackTrace();
				}

			}
		}
		return clList;
	}

	private static void getTextLinks(String html, ComponentLinks cl) {
		try {
			Parser parser = new Parser();
			parser.setInputHTML(html);

			// Every anchor tag in the fragment is matched, including anchors nested inside other
			// elements. If parsing fails, the catch below skips this property's links.
			NodeList list = parser.extractAllNodesThatMatch(new NodeClassFilter(LinkTag.class));
			for (int i = 0; i < list.size(); i++) {
				LinkTag extracted = (LinkTag) list.elementAt(i);
				cl.getLinks().add(convertToLink(extracted));
			}
		} catch (ParserException e) {
			e.printStackTrace();
		}
	}

	private static void getHrefLinks(String hrefProp, int hi, ComponentLinks cl) throws RepositoryException {

		Node n = cl.getNode();
		// The href property and its siblings are read straight off the hit node itself.
		getLinks(hrefProp, hi, cl, n);
	}

	/**
	 * Only "links" and "menuLinks" are handled; any other name adds nothing. List items supply
	 * just URL and title, while menu links also carry target, onclick and class.
	 */
	private static void getHrefListLinks(String hrefProp, ComponentLinks cl, ResourceResolver resolver) throws RepositoryException {
		if (hrefProp.equals("links")) {
			ListController lc = new ListController();
			ArrayList<ListItem> links =lc.getListItemLinks(cl.getNode().getPath(), hrefProp, resolver);
			for (ListItem l: links){
				Link link = new Link();
				link.setUrl(l.getUrl());
				link.setTitle(l.getTitle());
				cl.getLinks().add(link);
			}
		}
		if (hrefProp.equals("menuLinks")) {
			MenuLinkController mc = new MenuLinkController();
			mc.setResolver(resolver);
			ArrayList<MenuLink> links = mc.getMenuLinks(cl.getNode().getPath(), hrefProp);
			for (MenuLink m: links){
				Link link = new Link();
				link.setUrl(m.getUrl());
				link.setTitle(m.getTitle());
				link.setTarget(m.getTarget());
				link.setOnClick(m.getOnClick());
				link.setLinkClass(m.getLinkClass());
				cl.getLinks().add(link);
			}		
		}

	}
	
	private static void getHardCodeLinks(Node component, ComponentLinks cl) throws RepositoryException {
		if (component.hasNode("links")) {
			// Each child of the definition's "links" node is read as one link. It uses "href" and
			// row 0 of HREF_OTHER_PROPERTIES, so the title comes from "subheading" when set, else
			// from "text".
			NodeIterator nl = component.getNode("links").getNodes();
			while (nl.hasNext()) {
				Node l = (Node) nl.next();
				getLinks("href", 0, cl, l);
			}
		}

	}

	private static void getLinks(String hrefProp, int hi, ComponentLinks cl, Node n) throws RepositoryException {
		Link l = new Link();
		// A link is added only when the href property exists. Any companion property that is
		// missing becomes an empty string.
		if (n.hasProperty(hrefProp)) {
			l.setUrl(getProperty(n,hrefProp,""));
			l.setTarget(getProperty(n,HREF_OTHER_PROPERTIES[hi][1],""));
			// Only row 0 ("href") prefers "subheading" over its usual title property.
			if (hi==0 && n.hasProperty("subheading")){
				l.setTitle(getProperty(n,"subheading",""));
			}
			else l.setTitle(getProperty(n,HREF_OTHER_PROPERTIES[hi][0],""));
			l.setOnClick(getProperty(n,HREF_OTHER_PROPERTIES[hi][2],""));
			l.setLinkClass(getProperty(n,HREF_OTHER_PROPERTIES[hi][3],""));
			cl.getLinks().add(l);
		}
	}
	
	public static String getProperty(Node n, String property, String emptyValue) throws RepositoryException {
		// Returns the property as a string, or emptyValue when the node doesn't have it.
		return n.hasProperty(property) ? n.getProperty(property).getString() : emptyValue;
	}

	public static Link convertToLink(LinkTag lt) {
		Link l = new Link();
		// The URL, link text, target, onclick and class all come from the anchor tag itself.
		l.setUrl(lt.extractLink());
		l.setTitle(lt.getLinkText());
		l.setTarget(lt.getAttribute(LINK_TARGET));
		l.setOnClick(lt.getAttribute(LINK_ON_CLICK));
		l.setLinkClass(lt.getAttribute(LINK_CLASS));
		return l;
	}

}
