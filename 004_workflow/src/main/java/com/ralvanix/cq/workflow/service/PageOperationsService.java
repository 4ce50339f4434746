package com.ralvanix.cq.workflow.service;

/**
 * Interface for a service to perform operations on pages
 *
 */
public interface PageOperationsService {
	/**
	 * Returns true only when a locked page was found and unlocked.
	 */
	boolean unlock(String path);
	/**
	 * Returns the owner recorded by the most recent successful unlock.
	 */
	String getLockOwner();
}
