package com.ralvanix.cq.bl.widgets.list.entity;

/**
 * An item of a list widget: a url and a title, and whether it is shown as a link.
 */
public class ListItem {

	private String url;
	private String title;
	private boolean isLink;

	public ListItem() {
	}

	public ListItem(String title, String url, boolean isLink) {
		this.title = title;
		this.url = url;
		this.isLink = isLink;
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

	public boolean isLink() {
		return isLink;
	}

	public void setLink(boolean isLink) {
		this.isLink = isLink;
	}
}
