package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * An experience of a campaign for a segment, with the pages linked to the campaign.
 */
public class ExperienceSegmentRecord extends Entity {

	private List<Page> pages = new ArrayList<Page>();

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
