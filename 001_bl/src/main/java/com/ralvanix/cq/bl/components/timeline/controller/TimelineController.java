/*
 * Builds the list of timeline markers for a timeline node. generateTimelineItems reads the item
 * count, loads the year range into fields through generateTimelineConfiguration, then turns each
 * child item's year into a percentage offset with generateLeftPosition. The range fields are
 * shared instance state. generateLeftPosition reflects the configured range only after
 * generateTimelineItems has reached its configuration step. A range read in one call stays on the
 * controller for later calls whose node lacks startyear or endyear.
 */
package com.ralvanix.cq.bl.components.timeline.controller;

import com.ralvanix.cq.bl.components.timeline.entity.TimelineItem;
import com.ralvanix.cq.common.cq.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineController {

	private final Logger log = LoggerFactory.getLogger(TimelineController.class);
	private double startYear = 1850;
	private double endYear = 2025;
	/**
	 * The start and end years are the default range used when the node has no startyear or endyear
	 * property; yearDiff is computed only in generateTimelineConfiguration.
	 */
	private double yearDiff;

	public List<TimelineItem> generateTimelineItems(Node timelineNode){
		//Property constants
		final String PROP_TIMELINE_ITEMS_QTY = "timelineitems";
		final String PROP_TIMELINE_ITEM_POSITION = "timelineposition";
		
		//Child item node name prefix
		final String CQ_INCLUDE_TIMELINE_ITEM_PREFIX = "item-";
		
		List<TimelineItem> timelineItems = new ArrayList<TimelineItem>();
		
		if(timelineNode != null){
			try{
				if(timelineNode.hasProperty(PROP_TIMELINE_ITEMS_QTY)){
					Property propTimelineItemsQty = timelineNode.getProperty(PROP_TIMELINE_ITEMS_QTY);
					// A non-numeric count or position throws NumberFormatException, which is logged
					// below; the items read before it are returned.
					int valueTimelineItemsQty = Integer.parseInt(propTimelineItemsQty.getString());
					// Runs before the loop because generateLeftPosition divides by yearDiff, which
					// this call sets; a non-numeric startyear or endyear also ends in the
					// NumberFormatException handler below.
					this.generateTimelineConfiguration(timelineNode);
					// Items are looked up by the names item-1 through item-N; a missing child, or
					// one without timelineposition, is skipped, so the list can hold fewer than N
					// entries and the indexes can have gaps.
					for(int indexTimelineItem = 1; indexTimelineItem <= valueTimelineItemsQty; indexTimelineItem++){
						
						String actualNodePath = CQ_INCLUDE_TIMELINE_ITEM_PREFIX + indexTimelineItem;
						
						if(NodeUtils.nodeHasChildrenNodes(timelineNode, actualNodePath)){
							Node actualTimelineItemNode = timelineNode.getNode(actualNodePath);
							if(actualTimelineItemNode.hasProperty(PROP_TIMELINE_ITEM_POSITION)){
								TimelineItem newTimelineItem = new TimelineItem();
								int actualTimelineYear = Integer.parseInt(actualTimelineItemNode.getProperty(PROP_TIMELINE_ITEM_POSITION).getString());
								newTimelineItem.setIndex(indexTimelineItem);
								newTimelineItem.setYear(actualTimelineYear);
								newTimelineItem.setLeftPosition(this.generateLeftPosition(actualTimelineYear));
								timelineItems.add(newTimelineItem);
							}
						}
						
					}
				}
			}catch(PathNotFoundException e){
				log.error(e.getMessage(), e);
			}catch(RepositoryException e){
				log.error(e.getMessage(), e);
			}catch(NumberFormatException e){
				log.error(e.getMessage(), e);
			}
		}
		return timelineItems;
	}

	private void generateTimelineConfiguration(Node timelineNode) {
		final String PROP_START_YEAR = "startyear";
		final String PROP_END_YEAR = "endyear";
		try {
			if(timelineNode.hasProperty(PROP_START_YEAR)){
				startYear = Double.parseDouble(timelineNode.getProperty(PROP_START_YEAR).getString());
			}
			if(timelineNode.hasProperty(PROP_END_YEAR)){
				endYear = Double.parseDouble(timelineNode.getProperty(PROP_END_YEAR).getString());
			}
			yearDiff = endYear - startYear;
		} catch (RepositoryException e) {
			log.error(e.getMessage());
		}
		
	}

	/**
	 * Maps a year to its percentage from the left edge: with the default range of 1850 to 2025,
	 * yearDiff is 175, and the year 1900 gives (1 - 125/175) * 100, about 28.57; years outside the
	 * range give values below 0 or above 100.
	 */
	public double generateLeftPosition(int year){
		return (1 - ((endYear - year)/yearDiff)) * 100;
	}
	
}
