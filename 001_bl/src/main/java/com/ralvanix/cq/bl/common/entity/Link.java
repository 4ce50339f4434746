/*
 * A mutable holder of one link's url, title, target, onclick script and CSS class as strings,
 * filled through setters after the empty constructor; nothing checks or builds the values.
 */
package com.ralvanix.cq.bl.common.entity;

/**
 * A link: its url, title, target, onclick script and class.
 */
public class Link {

	private String url;
	private String title;
	private String target;
	private String onClick;
	/**
	 * Protected rather than private, so subclasses can set it without going through the setter.
	 */
	protected String linkClass;

	public Link() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}

	public String getLinkClass() {
		return linkClass;
	}

	public void setLinkClass(String linkClass) {
		this.linkClass = linkClass;
	}
}
