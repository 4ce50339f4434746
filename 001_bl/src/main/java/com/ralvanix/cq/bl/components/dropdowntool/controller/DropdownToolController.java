package com.ralvanix.cq.bl.components.dropdowntool.controller;

import com.ralvanix.cq.bl.common.utils.ComponentUtils;
import com.ralvanix.cq.bl.components.dropdowntool.entity.DropdownToolOption;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handles all the methods for extracting the dropdowntool's options and providing
 * a list with those options.
 * 
 */
public class DropdownToolController {

	private static final Logger LOG = LoggerFactory.getLogger(DropdownToolController.class);
	
	/**
	 * 
	 * Returns the list of options from the dropdown tool configuration as a list
	 * of DropdownToolOption entities.
	 * 
	 * @param dropdownToolResource
	 * @return
	 */
	public List<DropdownToolOption> generateDropdownOptions(Resource dropdownToolResource) {
		final String NODE_DROPDOWN_TOOL_CONTENT = "dropdown-tool-content";
		
		// The result stays null when the resource is null, has no dropdown-tool-content child, or
		// a repository error occurs. It is an empty list when that child exists but none of its
		// items has a title.
		List<DropdownToolOption> options = null;
		
		if (dropdownToolResource != null) {
			Node dropdownToolNode = dropdownToolResource.adaptTo(Node.class);
			
			try {
				if (dropdownToolNode.hasNode(NODE_DROPDOWN_TOOL_CONTENT)) {
					Node dropdownToolItemsNode = dropdownToolNode.getNode(NODE_DROPDOWN_TOOL_CONTENT);
					NodeIterator dropdownToolIterator = dropdownToolItemsNode.getNodes();
					options = new ArrayList<>();

					// Options keep the order in which the repository returns the child nodes.
					while (dropdownToolIterator.hasNext()) {
						Node actualItemNode = dropdownToolIterator.nextNode();
						DropdownToolOption newOption = generateOptionEntity(actualItemNode);
						
						if (newOption != null) {
							options.add(newOption);
						}
					}
				}
			} catch (RepositoryException e) {
				LOG.error(e.getMessage());
			}
		}
		
		return options;
	}

	/**
	 * 
	 * Returns a DropdownToolOption entity from the current dropdowntoolItemNode
	 * 
	 * @param dropdownToolItemNode
	 * @return
	 */
	public DropdownToolOption generateOptionEntity(Node dropdownToolItemNode) {
		final String PROP_OPTION_TITLE = "optiontitle";
		
		try {
			//If the optiontitle property does not exist, it returns null and skips the option.
			if (!dropdownToolItemNode.hasProperty(PROP_OPTION_TITLE)) {
				return null;
			}
			
			String title = dropdownToolItemNode.getProperty(PROP_OPTION_TITLE).getString();
			
			// The title is shown as it stands, and the value is derived from it by
			// ComponentUtils.htmlTitleToValue.
			return new DropdownToolOption(title, ComponentUtils.htmlTitleToValue(title));
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
		
		// This is reached only after a repository error, so the item is skipped like an untitled
		// one.
		return null;
	}
}
