/*
 * Carries one asset's row for the metadata export and import as plain string fields plus a keyword
 * list, and turns that row into JSON. Callers fill the fields through the setters and then call
 * toJson, which writes each field under its own name and the keywords as an array.
 */
package com.ralvanix.cq.dam.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One row of the DAM metadata export and import: an asset's path, folder and metadata.
 */
public class DamImportExportEntity {

	/**
	 * Used only by toJson, to log a failed put.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(DamImportExportEntity.class);

	private String path;
	private String identifier;
	private String title;
	private String description;
	private String creator;
	private String type;
	private String expirationDate;
	private String format;
	private String size;
	private String folder;
	/**
	 * Starts as an empty list, so getKeywords and toJson never see null even if setKeywords is
	 * never called.
	 */
	private List<String> keywords = new ArrayList<String>();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * Never null: a null list is kept as an empty one.
	 */
	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		// A list that is not null is kept as the same object, so later changes to the caller's
		// list show up here.
		this.keywords = keywords != null ? keywords : new ArrayList<String>();
	}

	/**
	 * The entity as a JSON object, one key per field.
	 */
	public JSONObject toJson() {
		// Sling's JSONObject, like org.json, drops a key when its value is null. Unset fields are
		// therefore left out of the output instead of being written as null.
		JSONObject json = new JSONObject();
		try {
			json.put("path", path);
			json.put("identifier", identifier);
			json.put("title", title);
			json.put("description", description);
			json.put("creator", creator);
			json.put("type", type);
			json.put("expirationDate", expirationDate);
			json.put("format", format);
			json.put("size", size);
			json.put("folder", folder);
			// The keywords are wrapped in a JSONArray so they come out as an array of strings, not
			// a single string.
			json.put("keywords", new JSONArray(keywords));
		} catch (JSONException e) {
			// The failure is only logged, and the partly filled object is still returned, so
			// callers always get an object back.
			LOG.error(e.getMessage(), e);
		}
		return json;
	}
}
