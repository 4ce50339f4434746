/*
 * Turns a JCR property holding state contact entries into a list of StateContactSupport objects.
 * getStatesContactSupportInfo resolves the node, reads every value of the named property and
 * passes each one to processStateInfoValue. That method parses JSON-shaped values with all five
 * fields, or keeps any other value as the state alone. Results accumulate in a field that each
 * call replaces, and exceptions are printed rather than thrown.
 */
package com.ralvanix.cq.bl.widgets.statecontactsupport.controller;

import com.ralvanix.cq.bl.common.controller.CommonWidgetController;
import com.ralvanix.cq.bl.widgets.statecontactsupport.entity.StateContactSupport;

import java.util.ArrayList;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Value;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public class StateContactSupportController extends CommonWidgetController
{
	private static final String PROP_NAME_STATE = "state";
	private static final String PROP_NAME_STATE_NAME = "stateName";	
	private static final String PROP_NAME_SUPPORT_TEXT = "supportText";
	private static final String PROP_NAME_TELEPHONE = "telephone";
	private static final String PROP_NAME_SCHEDULE = "schedule";	

	/**
	 * Replaced at the start of each getStatesContactSupportInfo call and appended to by
	 * processStateInfoValue.
	 */
	private ArrayList<StateContactSupport> stateInfoObjects;

	/**
	 * Returns an empty list when the resource or property is missing. If any value fails to parse,
	 * the loop stops and only the entries added before it are returned.
	 */
	public ArrayList<StateContactSupport> getStatesContactSupportInfo (String propertyPath, String propertyName,
			ResourceResolver resolver)
	{
		Node node = null;
		Property property = null;
		Resource nodeResource = null;
		
		stateInfoObjects = new ArrayList<StateContactSupport>();
		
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
						
						for (Value value : propertyValues)
						{
							processStateInfoValue(value.getString());
						}
					}
					else
					{
						processStateInfoValue(property.getValue().getString());
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return stateInfoObjects;
	}

	/**
	 * JSON object values are parsed in full; any other value is taken as the state alone.
	 */
	private void processStateInfoValue (String stateInfoValue) throws JSONException
	{		
		if (stateInfoValue.startsWith("{") && stateInfoValue.endsWith("}"))
		{			
			stateInfoObjects.add(toStateContactSupportObject(stateInfoValue));
		}
		else
		{
			// For example, a value of "TX" yields an object with only the state set and its other
			// fields left as the no-argument constructor leaves them.
			StateContactSupport stateContactSupport = new StateContactSupport();
			stateContactSupport.setState(stateInfoValue);
			stateInfoObjects.add(stateContactSupport);
		}
	}

	private StateContactSupport toStateContactSupportObject (String json) throws JSONException
	{
		// All five keys are required, since JSONObject.get throws JSONException when one is
		// absent, which aborts the caller's loop.
		final JSONObject jsonObject = new JSONObject(json);
		
		String state = jsonObject.get(PROP_NAME_STATE).toString();		
		String stateName = jsonObject.get(PROP_NAME_STATE_NAME).toString();

		String supportText = jsonObject.get(PROP_NAME_SUPPORT_TEXT).toString();
		String telephone = jsonObject.get(PROP_NAME_TELEPHONE).toString();
		String schedule = jsonObject.get(PROP_NAME_SCHEDULE).toString();
		return new StateContactSupport(state, stateName, supportText, telephone, schedule);		
		
	}
}
