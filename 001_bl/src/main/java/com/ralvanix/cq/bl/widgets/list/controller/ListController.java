package com.ralvanix.cq.bl.widgets.list.controller;

import com.ralvanix.cq.bl.widgets.list.entity.ListItem;
import com.ralvanix.cq.common.cq.utils.PageUtils;

import java.util.ArrayList;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Value;
import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * Holds Business logic to bind list items.
 *
 */
public class ListController {


	/**
	 * When this is null, item URLs are kept exactly as stored and are not passed through
	 * PageUtils.
	 */
	private SlingHttpServletRequest slingRequest;

	/** The Constant HASH. */
	public static final String HASH = "#";

	/** The Constant PROP_NAME_URL. */
	private static final String PROP_NAME_URL = "url";

	/** The Constant PROP_NAME_TITLE. */
	private static final String PROP_NAME_TITLE = "title";

	/** The Constant PROP_NAME_TYPE. */
	private static final String PROP_NAME_TYPE = "isLink";

	/** The page context. */
	private PageContext pageContext;

	/** The item objects. */
	private ArrayList<ListItem> itemObjects;

	/**
	 * Sets the sling request.
	 *
	 * @param slingRequest
	 *            the new sling request
	 */
	public void setSlingRequest(SlingHttpServletRequest slingRequest) {
		this.slingRequest = slingRequest;
	}

	/**
	 * Sets the page context.
	 *
	 * @param pageContext
	 *            the new page context
	 */
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	/**
	 * Gets the list item links.
	 *
	 * @param propertyPath
	 *            the property path
	 * @param propertyName
	 *            the property name
	 * @param resolver
	 *            the resolver
	 * @return the list item links
	 */
	public ArrayList<ListItem> getListItemLinks(String propertyPath, String propertyName, ResourceResolver resolver) {

		// Initializing the variables for getting the Resource
		Node node = null;
		Property property = null;
		Resource nodeResource = null;

		// Creating the object for Widget links
		itemObjects = new ArrayList<ListItem>();
		// One failing value, such as malformed JSON, ends the loop. Items added before it are
		// still returned.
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
		return itemObjects;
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

		// Only values wrapped in braces are parsed as JSON. Any other value becomes an item
		// holding just that string as its URL, e.g. "/content/a".
		final String OPEN_BRACE = "{", CLOSE_BRACE = "}";
		// Checking for the JSON String
		if (linkValue.startsWith(OPEN_BRACE) && linkValue.endsWith(CLOSE_BRACE))
			itemObjects.add(toLinkObject(linkValue));
		else {
			// Pattern String
			final ListItem link = new ListItem();
			link.setUrl(linkValue);
			itemObjects.add(link);
		}
	}

	/**
	 * To link object.
	 *
	 * @param json
	 *            the json
	 * @return the list item
	 * @throws JSONException
	 *             the JSON exception
	 */
	private ListItem toLinkObject(String json) throws JSONException {
		final JSONObject jsonObject = new JSONObject(json);
		// url, title and isLink are all required. A missing key throws JSONException, which stops
		// getListItemLinks.
		String url = jsonObject.get(PROP_NAME_URL).toString();
		String title = jsonObject.get(PROP_NAME_TITLE).toString();
		// Only "true", in any letter case, gives true. Any other text gives false.
		boolean type = Boolean.parseBoolean(jsonObject.get(PROP_NAME_TYPE).toString());
		if (null != slingRequest) {
			url = PageUtils.getResolvedPath(url, HASH, slingRequest, pageContext);
		}

		return new ListItem(title, url, type);
	}

	/**
	 * Gets the list item.
	 *
	 * @param index
	 *            the index
	 * @return the list item
	 */
	public ListItem getListItem(int index) {
		// getListItemLinks must have run first, because itemObjects is only created there. A
		// negative index throws rather than returning null.
		if (index < itemObjects.size()) {
			return itemObjects.get(index);
		}
		return null;
	}
}
