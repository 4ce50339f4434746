/*
 * Holds a meta tag name and its content value as a mutable pair, set by the constructor and
 * changed through setters.
 */
package com.ralvanix.cq.bl.widgets.entity;

public class MetaTagProperty {
	private String nameTag;
	private String content;

	public MetaTagProperty(String nameTag, String content) {
		this.nameTag = nameTag;
		this.content = content;
	}

	public String getNameTag() {
		return nameTag;
	}

	public void setNameTag(String nameTag) {
		this.nameTag = nameTag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
