package com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity;

/**
 * An entry of a generated XML form file: name, url, notes, and whether it shows an interstitial.
 */
public class XmlFormEntry {

	private String name;
	private String url;
	private String notes;
	private boolean interstitial;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isInterstitial() {
		return interstitial;
	}

	public void setInterstitial(boolean interstitial) {
		this.interstitial = interstitial;
	}
}
