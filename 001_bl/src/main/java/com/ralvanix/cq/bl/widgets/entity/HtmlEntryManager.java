/*
 * Keeps four ordered lists of HTML snippets, one for each place in a page: the top and bottom of
 * head, and the top and bottom of body. These match the four HtmlEntryPosition values. Each list
 * starts empty. Getters return the live list so callers append to it directly, and setters replace
 * the whole list.
 */
package com.ralvanix.cq.bl.widgets.entity;

import java.util.ArrayList;
import java.util.List;

public class HtmlEntryManager {
	private List<String> headTopEntries = new ArrayList<String>();
	private List<String> headBottomEntries = new ArrayList<String>();
	private List<String> bodyTopEntries = new ArrayList<String>();
	private List<String> bodyBottomEntries = new ArrayList<String>();

	public List<String> getHeadTopEntries() {
		return headTopEntries;
	}

	public void setHeadTopEntries(List<String> headTopEntries) {
		this.headTopEntries = headTopEntries;
	}

	public List<String> getHeadBottomEntries() {
		return headBottomEntries;
	}

	public void setHeadBottomEntries(List<String> headBottomEntries) {
		this.headBottomEntries = headBottomEntries;
	}

	public List<String> getBodyTopEntries() {
		return bodyTopEntries;
	}

	public void setBodyTopEntries(List<String> bodyTopEntries) {
		this.bodyTopEntries = bodyTopEntries;
	}

	public List<String> getBodyBottomEntries() {
		return bodyBottomEntries;
	}

	public void setBodyBottomEntries(List<String> bodyBottomEntries) {
		this.bodyBottomEntries = bodyBottomEntries;
	}

}
