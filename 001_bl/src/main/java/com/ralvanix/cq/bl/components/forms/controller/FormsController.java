package com.ralvanix.cq.bl.components.forms.controller;

import com.ralvanix.cq.bl.common.entity.Link;
import com.ralvanix.cq.bl.components.forms.entity.EmailCondition;
import com.ralvanix.cq.bl.components.forms.entity.FormField;
import com.ralvanix.cq.bl.widgets.formvalidation.controller.FormValidationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Manages the interaction between the Form Components and the Front-end.
 *  
 */
public class FormsController {

	private static final Logger LOG = LoggerFactory.getLogger(FormsController.class);
	
	private static final String NODE_TYPE_PAGE = "cq:Page";
	private static final String NODE_TYPE_FILE = "nt:file";
	
	private static final String PROP_INPUT_VALUE = "inputValue";
	private static final String PROP_EMAIL_ADDRESS = "emailAddress";
	
	private FormValidationController formValidationController = new FormValidationController();
	
	/**
	 * Returns a new FormField entity based on a form field node and the property with the validations.
	 * 
	 * @param currentNode
	 * @param validationProperty
	 * @return
	 */
	public FormField getFormField(Node currentNode, String validationProperty) {
		FormField formField = new FormField(currentNode, validationProperty);
		
		formValidationController.generateFormValidations(formField);
		
		return formField;
	}
	
	/**
	 * Returns a list with the links correspondent to url field configured in
	 * the form index component.
	 * 
	 * @param currentResource
	 * @param propertyName
	 * @return
	 * @throws RepositoryException
	 */
	public List<Link> getFormIndex(final Resource currentResource, String propertyName) throws RepositoryException {
		// Getting the url paths from the index configuration
		List<String> paths = getFormIndexPaths(currentResource.adaptTo(Node.class), propertyName);
		
		// Returns the links based on the url paths
		return getFormIndexNodes(currentResource.getResourceResolver(), paths);
	}

	/**
	 * Returns all the values stored in the pathProperty.
	 * 
	 * @param currentNode
	 * @param propertyName
	 * @return
	 */
	private List<String> getFormIndexPaths(final Node currentNode, String propertyName) {
		List<String> paths = new ArrayList<>();
		
		try {
			if (currentNode.hasProperty(propertyName)) {
				Property pathsProperty = currentNode.getProperty(propertyName);
				
				// Getting all the values when input is multiple
				if (pathsProperty.isMultiple()) {
					Value[] values = pathsProperty.getValues(); 
					
					for (Value value : values) {
						paths.add(value.getString());
					}
				} else {
					// When input field is single, returning only one paths / links to be displayed
					paths.add(pathsProperty.getValue().getString());
				}
			}
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
		
		return paths;
	}
	
	/**
	 * Returns a list with all the links to the children nodes of each of the paths within the paths list.
	 *  
	 * @param resolver ResourceResolver
	 * @param paths
	 * @return
	 * @throws RepositoryException
	 */
	private List<Link> getFormIndexNodes(final ResourceResolver resolver, final List<String> paths) throws RepositoryException {
		List<Link> links = new ArrayList<>();
		
		// Paths that do not resolve to a resource are skipped without any error.
		for (String path : paths) {
			// Getting the actual resource according to the path
			Resource actualResource = resolver.getResource(path);
			
			if (actualResource != null) {
				getFormIndexNodesAux(resolver, links, actualResource);
			}
		}
		
		return links;
	}
	
	/**
	 * Adds to links the actualResource and its descendants that are
	 * cq:Page or nt:file nodes.
	 * 
	 * 
	 * @param resolver
	 * @param links
	 * @param actualResource
	 * @throws RepositoryException
	 */
	private void getFormIndexNodesAux(final ResourceResolver resolver, final List<Link> links,
			final Resource actualResource) throws RepositoryException {
		Iterator<Resource> childrenResources = actualResource.listChildren();

		// Process the main actualResource to even be in the list of links if
		// its a cq:Page or nt:file
		if (processLinkResource(actualResource)) {
			links.add(getLinkFromNode(actualResource.adaptTo(Node.class)));
		}

		// Process the children of the actualResource if its a cq:Page or
		// nt:file
		while (childrenResources.hasNext()) {
			Resource tempResource = childrenResources.next();

			if (processLinkResource(tempResource)) {
				getFormIndexNodesAux(resolver, links, tempResource);
			}
		}
	}

	/**
	 * Returns if the current node correspondent to the resource is a cq:Page or a nt:file
	 * @param tempResource
	 * @return
	 * @throws RepositoryException
	 */
	private boolean processLinkResource(final Resource tempResource) throws RepositoryException {
		Node tempNode = tempResource.adaptTo(Node.class);
		String tempNodeType = tempNode.getPrimaryNodeType().getName();
		
		return tempNodeType.equals(NODE_TYPE_PAGE) || tempNodeType.equals(NODE_TYPE_FILE);
	}
	
	/**
	 * Generates a new Link entity for each node based on the node path and node name.
	 * 
	 * @param node
	 * @return
	 */
	private Link getLinkFromNode(final Node node) {
		Link newLink = new Link();
		
		try {
			newLink.setUrl(node.getPath());
			newLink.setTitle(node.getName());
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
		
		return newLink;
	}

	/**
	 * Returns the list of the email conditions configured in the dynamic email
	 * selection component
	 * 
	 * @param dynamicEmailSelectionResource
	 * @return
	 */
	public List<EmailCondition> getEmailConditions(Resource dynamicEmailSelectionResource) {
		final String PROP_CONDITIONS = "conditions";
		
		List<EmailCondition> emailConditions = new ArrayList<>();
		Node dynamicEmailSelectionNode = dynamicEmailSelectionResource.adaptTo(Node.class);
		
		try {
			if (dynamicEmailSelectionNode.hasProperty(PROP_CONDITIONS)) {
				Property conditionsProperty = dynamicEmailSelectionNode.getProperty(PROP_CONDITIONS);
				
				// Getting all the values when input is multiple
				if (conditionsProperty.isMultiple()) {
					Value[] propertyValues = conditionsProperty.getValues();
					
					for (Value value : propertyValues) {
						emailConditions.add(jsonToEmailCondition(value.getString()));
					}
				} else {
					emailConditions.add(jsonToEmailCondition(conditionsProperty.getString()));
				}
				// A value that does not parse gives no condition.
				emailConditions.removeAll(Collections.singleton(null));
			}
		} catch (RepositoryException e) {
			LOG.error(e.getMessage(), e);
		} 
		
		return emailConditions;
	}

	/**
	 * Returns a new EmailCondition entity given a JSON string
	 * @param json
	 * @return
	 */
	private EmailCondition jsonToEmailCondition(String json) {
		// If the JSON parses but a key is missing, the partly filled entity is returned. Only a
		// parse failure returns null.
		EmailCondition emailCondition = null;
		
		try {
			JSONObject jsonEmailCondition = new JSONObject(json);
			emailCondition = new EmailCondition();
			
			// get(...).toString() also accepts a non-string inputValue. Example: {"inputValue":5}
			// is stored as "5".
			emailCondition.setInputValue(jsonEmailCondition.get(PROP_INPUT_VALUE).toString());
			emailCondition.setEmailAddress(jsonEmailCondition.getString(PROP_EMAIL_ADDRESS).toString());
			
		} catch (JSONException ex) {
			LOG.error(ex.getMessage(), ex);
		}
		
		return emailCondition;
	}
}
