/*
 * Pairs an HTML snippet with the place in the page where it is inserted.
 */
package com.ralvanix.cq.bl.widgets.entity;

public class HtmlEntryProperty {
	private String htmlCode;
	private HtmlEntryPosition position;

	/**
	 * The position text must match a constant name exactly, such as "HEAD_TOP"; any other value
	 * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
	 */
	public HtmlEntryProperty(String htmlCode, String position) {
		this.htmlCode = htmlCode;
		this.position = HtmlEntryPosition.valueOf(position);
	}

	public String getHtmlCode() {
		return htmlCode;
	}

	public void setHtmlCode(String htmlCode) {
		this.htmlCode = htmlCode;
	}

	public HtmlEntryPosition getPosition() {
		return position;
	}

	public void setPosition(HtmlEntryPosition position) {
		this.position = position;
	}

	public enum HtmlEntryPosition {

		HEAD_TOP, HEAD_BOTTOM, BODY_TOP, BODY_BOTTOM;
	}
}
