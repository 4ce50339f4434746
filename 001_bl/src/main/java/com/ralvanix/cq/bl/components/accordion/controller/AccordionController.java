/*
 * Repairs the order of accordion child nodes named item1, item2 and so on, and builds deep-link
 * values from item titles. The integrity check stamps an itemposition property on items that lack
 * one. It then scans for an item whose name number differs from that property, and only then
 * sorts, renames and restamps the nodes. Repository errors are logged and end the current step
 * without being rethrown.
 */
package com.ralvanix.cq.bl.components.accordion.controller;

import com.ralvanix.cq.bl.common.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccordionController {

	private static final Logger LOG =  LoggerFactory.getLogger(AccordionController.class);
	private static final String NODE_NAME_BASE = "item";
	private static final String PROP_ITEM_POSITION = "itemposition";
	
	/**
	 * Check the accordion items integrity and correct it if it is possible
	 * @param accordionResource
	 */
	public void checkAccordionItemsIntegrity(Resource accordionResource){
				
		List<Node> itemsNodes = new ArrayList<Node>();
		Node accordionNode = accordionResource.adaptTo(Node.class);
		
		// Passing true stamps only items without itemposition, so positions already set survive
		// and can be compared with the names.
		setAccordionItemsPositionProp(accordionNode, true);
		boolean reorderRequired = isReorderRequired(accordionNode, itemsNodes);
		
		if(reorderRequired){
			Collections.sort(itemsNodes, accordionItemsComparator);
			reorderNodes(itemsNodes, accordionResource);
			// After renaming, every child is restamped so itemposition matches the new name
			// number: item1 at position 2 and item2 at position 1 end as item1 at 1 and item2 at
			// 2.
			setAccordionItemsPositionProp(accordionNode, false);
		}		
		
	}
	
	/**
	 * set the property itemPosition in the accordion items
	 * @param accordionNode
	 * @param initialSetUp
	 */
	private void setAccordionItemsPositionProp(Node accordionNode, boolean initialSetUp){
		
		try{
			NodeIterator childrenNodes = accordionNode.getNodes();
			
			while(childrenNodes.hasNext()){
				Node actualChildNode = childrenNodes.nextNode();
				// With initialSetUp true, only children without itemposition are written; with
				// false, every child node is written, item or not.
				if( (!actualChildNode.hasProperty(PROP_ITEM_POSITION)) && initialSetUp || (!initialSetUp)){
					setAccordionItemProp(actualChildNode);
				}
			}
			
			accordionNode.getSession().save();
			
		}catch(RepositoryException e){
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * set the value of itemPosition property in a given accordion item 
	 * @param actualChildNode
	 */
	private void setAccordionItemProp(Node actualChildNode){
		
		try {
			// The position is the node name with item removed, stored as a string, so item3 gets
			// 3.
			actualChildNode.setProperty(PROP_ITEM_POSITION, actualChildNode.getName().replace(NODE_NAME_BASE, ""));
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
		
	}
	
	/**
	 * Check if a reorder is required for the accordion items
	 * @param accordionNode
	 * @param itemsNodes
	 * @return
	 */
	private boolean isReorderRequired(Node accordionNode,List<Node> itemsNodes){
		String PROP_ITEMS_QTY = "itemsqty";
		boolean reorderRequired = false;
				
		try {
			if(accordionNode.hasProperty(PROP_ITEMS_QTY)){
				int accordionItemsQty = Integer.parseInt(accordionNode.getProperty(PROP_ITEMS_QTY).getString());
				// Counts down from itemsqty, so itemsNodes fills in descending name order, names
				// above itemsqty are never collected, and missing names are skipped.
				for(int indexItem = accordionItemsQty; indexItem > 0; indexItem--){			
					String actualNodeName = NODE_NAME_BASE+indexItem;
					if(accordionNode.hasNode(actualNodeName)){
						Node actualItemNode = accordionNode.getNode(actualNodeName);
						// After the first mismatch, items are still collected but no longer
						// compared.
						if(reorderRequired == false){
							int actualItemNamePosition = Integer.parseInt(actualItemNode.getName().replace(NODE_NAME_BASE, ""));
							int actualItemPropPosition = Integer.parseInt(actualItemNode.getProperty(PROP_ITEM_POSITION).getString());
							
							if(actualItemNamePosition != actualItemPropPosition){
								reorderRequired = true;
							}
						}
						itemsNodes.add(actualItemNode);
					}
				}
				
			}
		} catch (Exception e) {
			// A non-numeric itemsqty, name or position ends up here, returning the flag and the
			// list as filled so far.
			LOG.error(e.getMessage());
		}
		
		return reorderRequired;
	}
	
	
	/**
	 * reorder the items nodes and save
	 * @param itemsNodes
	 * @param accordionResource
	 */
	private void reorderNodes(List<Node> itemsNodes, Resource accordionResource){
		
		final String PREFIX_TEMP_NODE_NAME = "-temp-";
		
		// Moving straight to final names could hit a name still held by another item, so the first
		// pass moves all nodes to item-temp-1, item-temp-2 and so on, in sorted order.
		String newBasePath = accordionResource.getPath() + "/" + NODE_NAME_BASE + PREFIX_TEMP_NODE_NAME;
		Session session = accordionResource.getResourceResolver().adaptTo(Session.class);
		int actualNodeIndex = 1;
		
		try {
			for(Node actualItemNode : itemsNodes){
				session.move(actualItemNode.getPath(), newBasePath+actualNodeIndex++);
			}
			
			session.save();
			
			for(Node actualItemNode : itemsNodes){
				String tempNodePath = actualItemNode.getPath();
				// Reads each node's current path, which now holds the temporary name, and drops
				// -temp- to reach item1, item2 and so on.
				session.move(tempNodePath, tempNodePath.replace(PREFIX_TEMP_NODE_NAME, ""));
			}
			
			session.save();
			
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}
	
	
	public String generateAccordionDeepLinkValue(Resource accordionItemResource){
		String PROP_TITLE = "title";
		String deepLinkValue = "";
		
		if(accordionItemResource != null){
			Node accordionItemNode = accordionItemResource.adaptTo(Node.class);
			
			try {
				if(accordionItemNode.hasProperty(PROP_TITLE)){
					String accordionItemTitle = accordionItemNode.getProperty(PROP_TITLE).getString();
					// A title such as My Item 2 becomes my-item-2; a null resource, missing title
					// or repository error leaves the empty string.
					deepLinkValue = ComponentUtils.htmlTitleToValue(accordionItemTitle);
				}
			} catch (RepositoryException e) {
				LOG.error(e.getMessage());
			}

			
		}
		
		return deepLinkValue;
	}
	
	
	/**
	 * Compare two item nodes based on the property itemPosition
	 */
	private Comparator<Node> accordionItemsComparator = new Comparator<Node>(){
	    
		@Override
	    public int compare(Node itemNode1, Node itemNode2){
	    	Integer itemNode1Position = getItemPosition(itemNode1);
	    	Integer itemNode2Position = getItemPosition(itemNode2);
	    	
	    	return itemNode1Position.compareTo(itemNode2Position);
	    }
	    
	    private Integer getItemPosition(Node itemNode){
	    	// A missing or unparseable position falls back to 100, so that item sorts after any
	    	// with a position below 100.
	    	Integer itemPosition = 100;
	    	
	    	try {
	    		itemPosition = Integer.parseInt(itemNode.getProperty(PROP_ITEM_POSITION).getString());
	    	} catch (Exception e) {
				LOG.error(e.getMessage());
			} 
	    	
	    	return itemPosition;
	    }
	};
}
