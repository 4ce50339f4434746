package com.ralvanix.cq.bl.components.articlemodule.entity;

/**
 * An interstitial option: the text shown and the value it sets.
 */
public class InterstitialReference {

	private String text;
	private String value;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
