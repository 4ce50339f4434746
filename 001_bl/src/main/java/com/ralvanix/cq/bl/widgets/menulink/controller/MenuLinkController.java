package com.ralvanix.cq.bl.widgets.menulink.controller;

import com.ralvanix.cq.bl.common.controller.CommonWidgetController;
import com.ralvanix.cq.bl.widgets.menulink.entity.MenuLink;
import com.ralvanix.cq.common.cq.utils.PageUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;

import java.util.ArrayList;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.scripting.core.ScriptHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * Holds business logic to bind menu links.
 *
 */
public class MenuLinkController extends CommonWidgetController {

	/** The Constant PROP_NAME_URL. */
	private static final String PROP_NAME_URL = "url";

	/** The Constant PROP_NAME_TITLE. */
	private static final String PROP_NAME_TITLE = "linkTitle";

	/** The Constant PROP_NAME_TYPE. */
	private static final String PROP_NAME_TYPE = "linkType";

	/** The Constant PROP_NAME_TARGET. */
	private static final String PROP_NAME_TARGET = "linkTarget";

	/**The Constant PROP_NAME_ON_CLICK. */
	private static final String PROP_NAME_ON_CLICK = "onClick";

	private static final Logger LOG = LoggerFactory.getLogger(MenuLinkController.class);

	/** The Constant GLOBAL_NAV_NODE_NAME. */
	private static final String GLOBAL_NAV_NODE_NAME = "masthead/global-nav";

	/** The link objects. */
	private ArrayList<MenuLink> linkObjects;

	/** The resolver. */
	private ResourceResolver resolver;

	/** The script helper. */
	private ScriptHelper scriptHelper;

	/**
	 * Method to get the Resolved Global Nav Path from Page or Master Page in
	 * Page Properties.
	 *
	 * @param actualPage
	 *            the actual page
	 * @param designNodePath
	 *            the design node path
	 * @return the configured global nav path
	 */
	public String getConfiguredGlobalNavPath(Page actualPage, String designNodePath) {

		// This is overwritten on every branch. Order: the page's own global nav, else the one on
		// the page resolved from cq:designPath, which is copied from the design node if absent.
		String globalNavPath = designNodePath;
		String actualPagePath = actualPage.getPath();
		boolean actualPageContainsGlobalNav = doesPageContainsGlobalNav(actualPagePath);

		if (!actualPageContainsGlobalNav) {

			String globalNavConfiguredPage = getConfiguredGlobalNavPathFromPage(actualPage);
			boolean globalNavExistsInPage = doesPageContainsGlobalNav(globalNavConfiguredPage);

			if (!globalNavExistsInPage) {
				// May return null when the design node or the target jcr:content is missing or the
				// copy fails.
				globalNavPath = copyGlobalNavToPageLevel(designNodePath, globalNavConfiguredPage);
			} else {
				globalNavPath = getGlobalNavPathFromPagePath(globalNavConfiguredPage);
			}
		} else {
			globalNavPath = getGlobalNavPathFromPagePath(actualPagePath);
		}

		return globalNavPath;
	}

	/**
	 * Method returns Path of parent page of design Path is present.
	 *
	 * @param actualPage
	 *            the actual page
	 * @return the configured global nav path from page
	 */
	private String getConfiguredGlobalNavPathFromPage(Page actualPage) {

		// The walk starts at the page itself, so the page is returned when it carries
		// cq:designPath, or when neither it nor any ancestor does.
		Page tempPage = actualPage;
		String designPath = null;

		while (designPath == null) {
			if (tempPage != null) {
				designPath = getPageDesignPath(tempPage);
				if (designPath == null) {
					tempPage = tempPage.getParent();
				}
			} else {
				break;
			}
		}

		return tempPage != null ? tempPage.getPath() : actualPage.getPath();

	}

	/**
	 * Method returns JCR property cq:designPath of the given page.
	 *
	 * @param actualPage
	 *            the actual page
	 * @return the page design path
	 */
	private String getPageDesignPath(Page actualPage) {
		final String PROP_DESIGN_PATH = "cq:designPath";
		ValueMap pageProperties = actualPage.getProperties();
		return (String) pageProperties.get(PROP_DESIGN_PATH, null);
	}

	/**
	 * Method returns newly created global nav path.
	 *
	 * @param designPath
	 *            the design path
	 * @param pagePath
	 *            the page path
	 * @return the string
	 */
	private String copyGlobalNavToPageLevel(String designPath, String pagePath) {
		// Copy and save go through a separate administrative resolver. The resolver field is only
		// used for lookups.
		ResourceResolver administrativeResolver = getAdministrativeResourceResolver();
		try {
			Resource designPathResource = administrativeResolver.getResource(designPath);
			if (designPathResource != null) {

				Node designPathNode = designPathResource.adaptTo(Node.class);
				Resource destinationResource;
				StringBuilder destinationPath = new StringBuilder();
				destinationPath.append(pagePath);
				destinationPath.append("/");
				destinationPath.append("jcr:content");
				destinationResource = administrativeResolver.getResource(destinationPath.toString());

				if (destinationResource != null) {
					Node destinationNode = destinationResource.adaptTo(Node.class);
					Node copiedNode;
					try {
						copiedNode = JcrUtil.copy(designPathNode, destinationNode, GLOBAL_NAV_NODE_NAME);
						// Must save before the finally block closes the administrative resolver,
						// or the copy is not persisted.
						copiedNode.getSession().save();
						return copiedNode.getPath();

					} catch (RepositoryException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
			// null when the design resource or the page's jcr:content does not exist, or the copy
			// threw.
			return null;
		} finally {
			// the administrative resolver must be released on every path
			administrativeResolver.close();
		}
	}

	/**
	 * Gets the administrative resource resolver.
	 *
	 * @return the administrative resource resolver
	 */
	private ResourceResolver getAdministrativeResourceResolver() {

		// setScriptHelper must have been called before any copy is attempted.
		ResourceResolverFactory resourceResolverFactory = scriptHelper.getService(ResourceResolverFactory.class);
		try {
			return resourceResolverFactory.getAdministrativeResourceResolver(null);
		} catch (LoginException e) {
			LOG.error(e.getMessage(), e);
		}
		// null when the administrative login fails.
		return null;
	}

	/**
	 * Method returns a boolean value in case global Nav exist in the from a
	 * given page.
	 *
	 * @param pagePath
	 *            the page path
	 * @return true, if successful
	 */
	private boolean doesPageContainsGlobalNav(String pagePath) {

		String globalNavPath = getGlobalNavPathFromPagePath(pagePath);
		// setResolver must have been called before global nav lookups or getMenuLinks.
		Resource globalNavResource = resolver.getResource(globalNavPath);

		return (globalNavResource != null);
	}

	/**
	 * Method returns global Nav Path from Page Path.
	 *
	 * @param pagePath
	 *            the page path
	 * @return the global nav path from page path
	 */
	private String getGlobalNavPathFromPagePath(String pagePath) {
		// For example, "/content/site/en" gives
		// "/content/site/en/jcr:content/masthead/global-nav".
		StringBuilder globalNav = new StringBuilder();
		globalNav.append(pagePath);
		globalNav.append("/");
		globalNav.append("jcr:content");
		globalNav.append("/");
		globalNav.append(GLOBAL_NAV_NODE_NAME);
		return globalNav.toString();
	}

	/**
	 * Gets the menu links.
	 *
	 * @param propertyPath
	 *            the property path
	 * @param propertyName
	 *            the property name
	 * @return the menu links
	 */
	public ArrayList<MenuLink> getMenuLinks(String propertyPath, String propertyName) {

		// Initializing the variables for getting the Resource
		Node node = null;
		Property property = null;
		Resource nodeResource = null;

		// Creating the object for Widget links
		linkObjects = new ArrayList<MenuLink>();
		// One failing value, such as malformed JSON or a missing key, ends the loop. Links added
		// before it are returned.
		try {
			// get the resource for DropDown page properties node
			nodeResource = resolver.getResource(propertyPath);
			if (nodeResource != null) {
				node = nodeResource.adaptTo(Node.class);
				if (node.hasProperty(propertyName)) {
					property = node.getProperty(propertyName);
					if (property.isMultiple()) {
						final Value[] propertyValues = property.getValues();
						for (final Value v : propertyValues) {
							processLinkValue(v.getString());
						}
					} else {
						processLinkValue(property.getValue().getString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Never null after this call. It is empty when the resource or the property is missing.
		return linkObjects;
	}

	/**
	 * Process link value.
	 *
	 * @param linkValue
	 *            the link value
	 * @throws JSONException
	 *             the JSON exception
	 */
	private void processLinkValue(String linkValue) throws JSONException {

		// Only brace-wrapped values are parsed as JSON. Any other value becomes a link holding
		// just that string as its URL.
		final String OPEN_BRACE = "{", CLOSE_BRACE = "}";
		// Checking for the JSON String
		if (linkValue.startsWith(OPEN_BRACE) && linkValue.endsWith(CLOSE_BRACE))
			linkObjects.add(toLinkObject(linkValue));
		else {
			// Pattern String
			final MenuLink link = new MenuLink();
			link.setUrl(linkValue);
			linkObjects.add(link);
		}
	}

	/**
	 * To link object.
	 *
	 * @param json
	 *            the json
	 * @return the menu link
	 * @throws JSONException
	 *             the JSON exception
	 */
	private MenuLink toLinkObject(String json) throws JSONException {
		final JSONObject jsonObject = new JSONObject(json);
		// url, linkTitle, linkType and linkTarget are required, and a missing one throws. onClick
		// is optional and defaults to "".
		String url = jsonObject.get(PROP_NAME_URL).toString();
		String title = jsonObject.get(PROP_NAME_TITLE).toString();
		String type = jsonObject.get(PROP_NAME_TYPE).toString();
		String target = jsonObject.get(PROP_NAME_TARGET).toString();
		String onclick = "";
		if(jsonObject.has(PROP_NAME_ON_CLICK)){
			onclick = jsonObject.get(PROP_NAME_ON_CLICK).toString();
		}


		// The URL is resolved only when the base controller holds a request. Otherwise the stored
		// URL is used as is.
		if (null != super.getSlingRequest()) {
			url = PageUtils.getResolvedPath(url, "#", super.getSlingRequest(), super.getPageContext());
		}

		// The constructor order (title, url, target, type, onclick) differs from the order the
		// keys are read. All are Strings, so a swap would still compile.
		return new MenuLink(title, url, target, type, onclick);
	}

	/**
	 * Sets the resolver.
	 *
	 * @param resolver
	 *            the new resolver
	 */
	public void setResolver(ResourceResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Sets the script helper.
	 *
	 * @param scriptHelper
	 *            the new script helper
	 */
	public void setScriptHelper(ScriptHelper scriptHelper) {
		this.scriptHelper = scriptHelper;
	}

}
