/*
 * Builds page-level data from JCR properties that hold JSON strings. getListItemLinks reads one
 * property at a given path and turns each JSON-shaped value into a MetaTagProperty, collecting
 * them in a field that each call replaces. getHtmlEntries first gathers the
 * analyticsinheritedentries values through NodeUtils, then appends the page's own
 * analyticsentries. Each of those values is parsed into an HtmlEntryProperty, and its HTML code is
 * filed into one of four lists of an HtmlEntryManager by position. Failures are caught and logged
 * or printed, so callers get a list or manager back, possibly partial.
 */
package com.ralvanix.cq.bl.widgets.pageProperties.controller;

import com.ralvanix.cq.bl.common.controller.CommonWidgetController;
import com.ralvanix.cq.bl.widgets.entity.HtmlEntryManager;
import com.ralvanix.cq.bl.widgets.entity.HtmlEntryProperty;
import com.ralvanix.cq.bl.widgets.entity.MetaTagProperty;
import com.ralvanix.cq.common.cq.utils.NodeUtils;
import com.day.cq.wcm.api.Page;

import java.util.ArrayList;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Value;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagePropertiesController extends CommonWidgetController
{
	private static final Logger LOG = LoggerFactory.getLogger(PagePropertiesController.class);

	public static final String HASH = "#";
	private static final String PROP_NAME_NAME = "nameTag";
	private static final String PROP_NAME_CONTENT = "content";
	private static final String PROP_NAME_HTML_CODE = "htmlCode";
	private static final String PROP_NAME_POSITION = "position";
	
	/**
	 * Result list for getListItemLinks; it is replaced at the start of each call and filled by
	 * processLinkValue, which is why the helpers return nothing.
	 */
	private ArrayList<MetaTagProperty> propertiesObjects;
	
	/**
	 * Multi-valued and single-valued properties are handled the same way, one value at a time. A
	 * missing resource or property yields an empty list. Any exception, such as a JSONException
	 * from a malformed value, ends the walk, and the list returned holds only the values processed
	 * before it.
	 */
	public ArrayList<MetaTagProperty> getListItemLinks (String propertyPath, String propertyName,
			ResourceResolver resolver)
	{
		Node node = null;
		Property property = null;
		Resource nodeResource = null;
		
		propertiesObjects = new ArrayList<MetaTagProperty>();
		
		try
		{
			nodeResource = resolver.getResource(propertyPath);
			
			if (nodeResource != null)
			{
				node = nodeResource.adaptTo(Node.class);
				
				if (node.hasProperty(propertyName))
				{
					property = node.getProperty(propertyName);
					
					if (property.isMultiple())
					{
						Value[] propertyValues = property.getValues();
						
						for (Value v : propertyValues)
						{
							processLinkValue(v.getString());
						}
					}
					else
					{
						processLinkValue(property.getValue().getString());
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return propertiesObjects;
	}
	
	/**
	 * Only values that look like JSON objects are turned into meta tags.
	 */
	private void processLinkValue (String linkValue) throws JSONException
	{
		// A value like "robots" is skipped without error. Only the surrounding braces are checked,
		// so parsing can still fail inside toLinkObject.
		if (linkValue.startsWith("{") && linkValue.endsWith("}"))
		{
			propertiesObjects.add(toLinkObject(linkValue));
		}
	}
	
	private MetaTagProperty toLinkObject (String json) throws JSONException
	{
		// Both keys must be present, since JSONObject.get throws JSONException for a missing key;
		// {"nameTag":"robots","content":"noindex"} gives a MetaTagProperty of robots and noindex.
		final JSONObject jsonObject = new JSONObject(json);
		
		String name = jsonObject.get(PROP_NAME_NAME).toString();
		String content = jsonObject.get(PROP_NAME_CONTENT).toString();
		
		return new MetaTagProperty(name, content);
	}

	public HtmlEntryManager getHtmlEntries(Page page)
	{
		String PROP_ANALYTICS_ENTRIES = "analyticsentries";
		Resource pageContent = page.getContentResource();
		// Inherited entries are loaded first, so within each position list they come before the
		// page's own entries; getInheritedHtmlEntries returns an empty manager when the content
		// resource is null.
		HtmlEntryManager htmlEntryManager = getInheritedHtmlEntries(pageContent);
		
		if (pageContent != null)
		{
			Node pageContentNode = pageContent.adaptTo(Node.class);
			try
			{
				if (pageContentNode.hasProperty(PROP_ANALYTICS_ENTRIES))
				{
					Property htmlEntriesProperty = pageContentNode.getProperty(PROP_ANALYTICS_ENTRIES);
					
					if (htmlEntriesProperty.isMultiple())
					{
						Value[] propertyValues = htmlEntriesProperty.getValues();
						for (Value v : propertyValues)
						{
							HtmlEntryProperty htmlEntryProperty = toHtmlEntryObject(v.getString());
							addHtmlEntryToManager(htmlEntryManager, htmlEntryProperty);
						}
					}
					else
					{
						HtmlEntryProperty htmlEntryProperty = toHtmlEntryObject(htmlEntriesProperty.getValue().getString());
						addHtmlEntryToManager(htmlEntryManager, htmlEntryProperty);
					}
				}
			}
			catch (Exception e)
			{
				// Only the message is logged; entries added before the failing value stay in the
				// manager that is returned.
				LOG.error(e.getMessage());
			}
		}
		
		return htmlEntryManager;
	}
	
	private HtmlEntryManager getInheritedHtmlEntries(Resource pageContent)
	{
		String PROP_ANALYTICS_ENTRIES = "analyticsinheritedentries";
		HtmlEntryManager htmlEntryManager = new HtmlEntryManager();
		
		if (pageContent != null)
		{
			String[] htmlEntries = NodeUtils.getInheritedProperty(pageContent, PROP_ANALYTICS_ENTRIES, String[].class);
			
			if (htmlEntries != null && htmlEntries.length > 0)
			{
				// A JSONException from any element stops the loop, leaving the elements before it
				// already filed.
				try
				{
					for (String htmlEntry : htmlEntries)
					{
						HtmlEntryProperty htmlEntryProperty = toHtmlEntryObject(htmlEntry);
						addHtmlEntryToManager(htmlEntryManager, htmlEntryProperty);
					}
				}
				catch (JSONException e)
				{
					LOG.error(e.getMessage());
				}
			}
		}
		return htmlEntryManager;
	}
	private HtmlEntryProperty toHtmlEntryObject (String json) throws JSONException
	{
		final JSONObject jsonObject = new JSONObject(json);
		
		String htmlCode = jsonObject.get(PROP_NAME_HTML_CODE).toString();
		String position = jsonObject.get(PROP_NAME_POSITION).toString();
		
		return new HtmlEntryProperty(htmlCode, position);
	}

	private void addHtmlEntryToManager(HtmlEntryManager htmlEntryManager, HtmlEntryProperty htmlEntryProperty)
	{
		String htmlEntry = htmlEntryProperty.getHtmlCode();
		
		// Entries whose position matches none of the four cases fall to the default branch and are
		// dropped without a log message.
		switch (htmlEntryProperty.getPosition())
		{
			case HEAD_TOP: htmlEntryManager.getHeadTopEntries().add(htmlEntry); break;
			case HEAD_BOTTOM:htmlEntryManager.getHeadBottomEntries().add(htmlEntry);break;
				case BODY_TOP: htmlEntryManager.getBodyTopEntries().add(htmlEntry); break;
				case BODY_BOTTOM: htmlEntryManager.getBodyBottomEntries().add(htmlEntry); break;
			default: break;
		}
	}
}
