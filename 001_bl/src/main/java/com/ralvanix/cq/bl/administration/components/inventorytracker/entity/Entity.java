/*
 * Holds the six text fields that inventory tracker records such as ExperienceSegmentRecord and
 * ExperienceTouchpointRecord inherit: name, path, creator, creation time, and last modifier with
 * its time. Each field is set and read only through its own accessor pair, with no checks, so any
 * field stays null until its setter is called.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

/**
 * The common data of the inventory tracker entities: name, path, and who created and last modified them, and when.
 */
public class Entity {

	private String name;
	private String path;
	private String creator;
	/**
	 * Times are held as already formatted text; nothing here parses, orders or compares them.
	 */
	private String creationDate;
	private String lastModifier;
	private String lastModifiedDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLastModifier() {
		return lastModifier;
	}

	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
}
