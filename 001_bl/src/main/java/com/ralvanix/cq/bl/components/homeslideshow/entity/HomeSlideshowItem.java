/*
 * Value object for one slideshow pagination entry: its position id plus heading, subheading and
 * onclick text, filled in through its setters by the slideshow controller.
 */
package com.ralvanix.cq.bl.components.homeslideshow.entity;

public class HomeSlideshowItem {
	
	/**
	 * Zero-based position among the slides that were kept, assigned in child order.
	 */
	private int id;
	private String paginationHeading;
	private String paginationSubheading;
	private String paginationOnClick;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPaginationHeading() {
		return paginationHeading;
	}
	public void setPaginationHeading(String paginationHeading) {
		this.paginationHeading = paginationHeading;
	}
	public String getPaginationSubheading() {
		return paginationSubheading;
	}
	public void setPaginationSubheading(String paginationSubheading) {
		this.paginationSubheading = paginationSubheading;
	}
	public String getPaginationOnClick() {
		return paginationOnClick;
	}
	public void setPaginationOnClick(String paginationOnClick) {
		this.paginationOnClick = paginationOnClick;
	}
	

}
