package com.ralvanix.cq.workflow.service;

/**
 * Interface for a service to perform operations related to SAE Task Management
 * 
 */
public interface TaskManagementService {
	/**
	 * Each method opens its own resolver and closes it before returning.
	 */
	void createRequestsFolder();
	void handleTasksStructure();
	void initializeNewTaskActionNames();
	void syncProjectIdName();
}
