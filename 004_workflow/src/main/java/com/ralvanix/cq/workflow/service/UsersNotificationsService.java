package com.ralvanix.cq.workflow.service;

/**
 * Interface for a service to perform operations for sending users notification emails
 * 
 */
public interface UsersNotificationsService {
	/**
	 * Emails every configuration that has a path which is a prefix of the activated page path.
	 */
	void notifyUsersPageActivation(String pagePath, String serverDomain, String contentMapping, String comment);
}
