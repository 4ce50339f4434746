package com.ralvanix.cq.workflow.service;

import java.util.List;

import org.apache.jackrabbit.api.security.user.Authorizable;

/**
 * The service that provides functionality for the participant workflow step ListUpdater.java
 * 
 */
public interface ParticipantNotificationManagement {
	Authorizable getParticipantAuthorizable(String configuredAuthorizable);
	List<String> getUserGroupEmailAddresses(Authorizable userGroup);
	/**
	 * Closes the resolver opened by getParticipantAuthorizable once the email lookups are done.
	 */
	void closeParticipantNotificationManager();
}
