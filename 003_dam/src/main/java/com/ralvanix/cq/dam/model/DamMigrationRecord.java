/*
 * Records one asset move: its old path, its new path and the references that were adjusted for it.
 * The reference list starts empty rather than null. The getter returns the live list, so callers
 * can add to it directly, and the setter replaces it with whatever list is passed, null included.
 */
package com.ralvanix.cq.dam.model;

import java.util.ArrayList;
import java.util.List;

public class DamMigrationRecord {

	private String oldAssetPath;
	private String newAssetPath;
	private List<String> adjustedReferences = new ArrayList<String>();

	public String getOldAssetPath() {
		return oldAssetPath;
	}

	public void setOldAssetPath(String oldAssetPath) {
		this.oldAssetPath = oldAssetPath;
	}

	public String getNewAssetPath() {
		return newAssetPath;
	}

	public void setNewAssetPath(String newAssetPath) {
		this.newAssetPath = newAssetPath;
	}

	public List<String> getAdjustedReferences() {
		return adjustedReferences;
	}

	public void setAdjustedReferences(List<String> adjustedReferences) {
		this.adjustedReferences = adjustedReferences;
	}
}
