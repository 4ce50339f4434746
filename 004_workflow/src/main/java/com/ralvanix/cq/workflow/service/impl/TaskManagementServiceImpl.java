/*
 * Maintains the task management content under /etc/taskmanagement/tasks. It ensures a requests
 * folder exists, moves other folders' tasks into it, resets action names on active review tasks
 * and prefixes project names with their ids. Each public method is synchronized. It opens an
 * administrative resolver and its JCR session through initializeSession when the shared resolver
 * is missing or closed, works through that session, and closes the resolver in finally.
 * QueryExecutor supplies the lists of paths to work on. Exceptions are caught and logged per call,
 * so a method that throws part way persists nothing after the last session.save it reached.
 */
package com.ralvanix.cq.workflow.service.impl;

import com.ralvanix.cq.workflow.dataaccess.QueryExecutor;
import com.ralvanix.cq.workflow.service.TaskManagementService;

import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the TaskManagementService interface
 * 
 */
@Component(
		label = "SAE Task Management Service",
		description = "Service that implements functionality for SAE Task Management",
		metatype = false)
@Service
public class TaskManagementServiceImpl implements TaskManagementService {
	private static final Logger LOG = LoggerFactory.getLogger(TaskManagementServiceImpl.class);
	
	/**
	 * Name of the folder that gathers tasks; it is also the prefix of rewritten parentTaskId
	 * values.
	 */
	private final static String REQUESTS_FOLDER = "requests";
	
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	/**
	 * Opened by initializeSession in each public method and closed in that method's finally block.
	 * The public methods are synchronized, so one call never sees another's resolver.
	 */
	private ResourceResolver resourceResolver;
	/**
	 * JCR session adapted from the current resolver; writes made through it are persisted only by
	 * session.save.
	 */
	private Session session;
	
	/**
	 * Creates a new Node of type sling:Folder under the /etc/taskmanagement/tasks Node with name 'requests'
	 */
	@Override
	public synchronized void createRequestsFolder() {
		LOG.info("** Running createRequestFolder method **");
	
		try {
			// A resolver from an earlier call was closed in that call's finally, so isLive is
			// false here and a fresh one is opened.
			if (resourceResolver == null || !resourceResolver.isLive()) {
				initializeSession();
			}
			
			Resource taskManagementResource = resourceResolver.getResource("/etc/taskmanagement/tasks");
			// getChild returns null only when no requests node exists yet, which is the only case
			// that creates it, so repeat calls add nothing.
			Resource requestsFolderResource = taskManagementResource.getChild(REQUESTS_FOLDER);
			
			if (requestsFolderResource == null) {
				Node taskManagementNode = taskManagementResource.adaptTo(Node.class);
				taskManagementNode.addNode("requests", "sling:Folder");
				session.save();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}
	
	/**
	 * Iterates through each sling:Folder under the '/etc/taskmanagement/tasks' Node, except the 'requests' folder, and moves its child Nodes to the 'requests' folder. The original sling:Folder is then deleted.
	 */
	@Override
	public synchronized void handleTasksStructure() {
		LOG.info("** Running handleTaskStructure method **");
		
		try {
			QueryExecutor queryExecutor = new QueryExecutor();
			
			if (resourceResolver == null || !resourceResolver.isLive()) {
				initializeSession();
			}
			
			List<String> slingFolders = queryExecutor.getTaskManagementSlingFolders(resourceResolver);
			
			String requestsFolderPath = "/etc/taskmanagement/tasks/" + REQUESTS_FOLDER;
			for (String folderPath : slingFolders) {
				// Skips the requests folder itself and anything below it, such as
				// /etc/taskmanagement/tasks/requests/a; the trailing slash means a sibling like
				// requestsOld is still processed.
				if (!folderPath.equals(requestsFolderPath) && !folderPath.startsWith(requestsFolderPath + "/")) {
					// Children are moved out before the folder is removed, since removing it first
					// would delete them with it; the save after each folder commits the moves,
					// parentTaskId edits and removal together.
					moveProjectsToBasePath(folderPath);
					session.removeItem(folderPath);
					session.save();
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}
	
	/**
	 * Updates the 'actionNames' property on all currently active review tasks
	 */
	@Override
	public synchronized void initializeNewTaskActionNames() {
		// Three labels written as a multi-value property on every active review task.
		String[] NEW_ACTION_NAMES = new String[] {"Request Approved", "Request Denied (don't send email notification)", "Request Denied"};
		
		LOG.info("** Running initializeNewTaskActionNames method **");
		
		try {
			QueryExecutor queryExecutor = new QueryExecutor();
			
			if (resourceResolver == null || !resourceResolver.isLive()) {
				initializeSession();
			}
			
			List<String> activeReviewTasks = queryExecutor.getActiveReviewTasks(resourceResolver);
						
			if (activeReviewTasks != null && activeReviewTasks.size() > 0) {
				for (String reviewTaskPath : activeReviewTasks) {
					Resource reviewTaskResource = resourceResolver.getResource(reviewTaskPath);
					Node reviewTaskNode = reviewTaskResource.adaptTo(Node.class);
					reviewTaskNode.setProperty("actionNames", NEW_ACTION_NAMES);
					reviewTaskNode.setProperty("actionNamesUpdated", true);
				}
				
				// One save commits all task updates; when the query returns no tasks nothing is
				// written.
				session.save();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}
	
	/**
	 * Make sure "request_project_name" and name for every task management project node starts with its project_id
	 */
	@Override
	public synchronized void syncProjectIdName() {
		LOG.info("** Running syncProjectIdName method **");
		
		QueryExecutor queryExecutor = new QueryExecutor();
		
		try {
			if (resourceResolver == null || !resourceResolver.isLive()) {
				initializeSession();
			}
			
			List<String> projectsPaths = queryExecutor.getTaskManagementProjects(resourceResolver);			
						
			if (projectsPaths != null && projectsPaths.size() > 0) {
				for (String projectPath : projectsPaths) {
					
					Resource actualProjectResource = resourceResolver.getResource(projectPath);
					Node actualProjectNode = actualProjectResource.adaptTo(Node.class);
					
					if (actualProjectNode.hasProperty("project_id")) {
						String projectId = actualProjectNode.getProperty("project_id").getString();
						
						if (actualProjectNode.hasProperty("name")) {
							String projectName = actualProjectNode.getProperty("name").getString();
							// The id and a space are prefixed only when they are missing, so reruns do
							// not add them twice, for example id 42 and name Site become 42 Site once.
							if (!projectName.startsWith(projectId + " ")) {
								projectName = projectId + " " + projectName;
								actualProjectNode.setProperty("name", projectName);
							}
						}
						
						if (actualProjectNode.hasProperty("request_project_name")) {
							String requestProjectName = actualProjectNode.getProperty("request_project_name").getString();
							// Same once-only prefix rule as for name, applied to the
							// request_project_name property.
							if (!requestProjectName.startsWith(projectId + " ")) {
								requestProjectName = projectId + " " + requestProjectName;
								actualProjectNode.setProperty("request_project_name", requestProjectName);
							}
						}
					}
				}
				
				// Saved after the loop; projects without project_id are left unchanged.
				session.save();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}
	
	/**
	 * Replaces both shared fields; callers run it only when the resolver is null or closed.
	 */
	private void initializeSession() throws LoginException {
		resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
		session = resourceResolver.adaptTo(Session.class);
	}
	
	/**
	 * Moves every child of the folder into the requests folder under the same name, first
	 * rewriting the parentTaskId of each grandchild subtask so it points into requests.
	 */
	private void moveProjectsToBasePath(String folderPath) throws Exception {
		Resource folderResource = resourceResolver.getResource(folderPath);
		Iterator<Resource> childrenResourceIterator = folderResource.listChildren();
		
		while (childrenResourceIterator.hasNext()) {
			Resource actualChildResource = childrenResourceIterator.next();
			
			Iterator<Resource> subtaskIterator = actualChildResource.listChildren();
			
			while (subtaskIterator.hasNext()) {
				Resource actualSubtaskResource = subtaskIterator.next();
				
                Node actualSubtaskNode = actualSubtaskResource.adaptTo(Node.class);
                
                if (actualSubtaskNode.hasProperty("parentTaskId")) {
				    String parentTaskId =  actualSubtaskNode.getProperty("parentTaskId").getString();
				    // Keeps the text from the first slash on and then prefixes requests, for
				    // example old/123 becomes /123 and then requests/123; a value with no slash
				    // makes indexOf return -1 and substring throw, which handleTasksStructure
				    // catches and logs.
				    parentTaskId = parentTaskId.substring(parentTaskId.indexOf("/"));
				    parentTaskId = REQUESTS_FOLDER + parentTaskId;
				    actualSubtaskNode.setProperty("parentTaskId", parentTaskId);
                }
			}
			
			// The move stays pending in the session until the caller saves after removing the
			// emptied folder.
			session.move(actualChildResource.getPath(), "/etc/taskmanagement/tasks/" + REQUESTS_FOLDER + "/" + actualChildResource.getName());
		}
	}
	
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // Only clears the field when the given factory is the one held.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
