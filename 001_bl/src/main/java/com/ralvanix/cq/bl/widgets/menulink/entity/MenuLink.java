/*
 * A mutable holder of one menu link (title, url, target, type and onclick script), built either
 * empty and then filled through setters, or in one call with all five values.
 */
package com.ralvanix.cq.bl.widgets.menulink.entity;

/**
 * A link of a menu link widget. The link type is kept as its class.
 */
public class MenuLink {

	private String title;
	private String url;
	private String target;
	private String type;
	private String onClick;

	public MenuLink() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}

	/**
	 * The arguments run title, url, target, type, onClick; all are strings, so passing them in the
	 * wrong order still compiles.
	 */
	public MenuLink(String title, String url, String target, String type, String onClick) {
		this.title = title;
		this.url = url;
		this.target = target;
		this.type = type;
		this.onClick = onClick;
	}

	/**
	 * Returns type itself; there is no separate class field, so setType changes this value too.
	 */
	public String getLinkClass() {
		return type;
	}

}
