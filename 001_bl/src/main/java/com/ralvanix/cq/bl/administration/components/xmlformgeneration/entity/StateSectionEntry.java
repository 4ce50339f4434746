/*
 * Mutable tree node read by XmlHandler: a name, an optional description, form entries, child
 * nodes, key/value pairs and a special-business flag. The three lists start as empty ArrayLists,
 * so getters return non-null until a setter replaces one; setters keep the given list itself and
 * getters return the live list, so callers can add to it directly.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity;

import java.util.ArrayList;
import java.util.List;

public class StateSectionEntry {
	private String name;
	private String description;
	private List<XmlFormEntry> xmlEntries = new ArrayList<XmlFormEntry>();
	private List<StateSectionEntry> entries = new ArrayList<StateSectionEntry>();
	/**
	 * A non-empty list makes XmlHandler write this node as an entry element only.
	 */
	private List<KeyValueEntry> values = new ArrayList<KeyValueEntry>();
	private boolean specialBusiness;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public List<XmlFormEntry> getXmlEntries() {
		return xmlEntries;
	}

	public void setXmlEntries(List<XmlFormEntry> xmlEntries) {
		this.xmlEntries = xmlEntries;
	}

	public List<StateSectionEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<StateSectionEntry> entries) {
		this.entries = entries;
	}

	public List<KeyValueEntry> getValues() {
		return values;
	}
	
	public void setValues(List<KeyValueEntry> values) {
		this.values = values;
	}

	public boolean isSpecialBusiness() {
		return specialBusiness;
	}

	public void setSpecialBusiness(boolean specialBusiness) {
		this.specialBusiness = specialBusiness;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
