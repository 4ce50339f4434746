/*
 * Holds a last sync time and a filter path as a plain mutable pair, with no logic of its own.
 */
package com.ralvanix.cq.bl.reporting.pageLink.entity;

import java.util.Calendar;

public class ReportCache {
	private Calendar lastSyncDate;
	private String filterPath;

	public Calendar getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Calendar lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public String getFilterPath() {
		return filterPath;
	}

	public void setFilterPath(String filterPath) {
		this.filterPath = filterPath;
	}

}
