/*
 * Fills in the description of each task added under /etc/taskmanagement when it has none. activate
 * opens an administrative session to register the NODE_ADDED listener on granite:Task nodes, plus
 * an administrative resource resolver held for the component's lifetime. deactivate releases both.
 * For each new node, onEvent fetches the node and its parent as Task objects from the TaskManager.
 * If the new task lacks a valid description, it asks TaskManagerUtil to build one from the project
 * and the task and saves it.
 */
package com.ralvanix.cq.workflow.event;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.ralvanix.cq.workflow.util.TaskManagerUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "Task Manager Node Added Event",
		description = "Listener that builds the description of a new sub-task",
		immediate = true,
		metatype = false)
public class TaskManagerNodeAddedEvent implements EventListener{
		private static final Logger LOG	= LoggerFactory.getLogger(TaskManagerNodeAddedEvent.class);
		private Session adminSession;
		/**
		 * Opened in activate and reused by every onEvent call.
		 */
		private ResourceResolver resourceResolver;
		
		@Reference
		private SlingRepository repository;
		
		@Reference
		private ResourceResolverFactory resourceResolverFactory;
		
		public void activate(ComponentContext context) throws Exception {
			LOG.info("Activating DenyRequestEvent");
			try {
				adminSession = repository.loginAdministrative(null);
				
				adminSession.getWorkspace().getObservationManager().addEventListener(this, Event.NODE_ADDED, "/etc/taskmanagement", true, 
						null, 
						new String[]{"granite:Task"}, 
						false);
				
				// A LoginException from this call is not caught by the RepositoryException
				// handler, and it leaves activate through its throws clause.
				resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
			} catch (RepositoryException e) {
				LOG.error("unable to register session", e);
				throw new Exception(e);
			}
		}
		
		public void deactivate() {
			// Releases both resources opened in activate, each only if it was obtained.
			if(adminSession!=null) {
				adminSession.logout();
			}
			if(resourceResolver!=null) {
				resourceResolver.close();
			}
		}
		
		@Override
		public void onEvent(EventIterator events) {
			try {
				// The resolver is held for the component's lifetime, so it is refreshed to see the
				// node the event tells of.
				resourceResolver.refresh();
				// One TaskManager per batch, adapted after the refresh and shared by all events of
				// the batch.
				final TaskManager taskManager = resourceResolver.adaptTo(TaskManager.class);				
				if(adminSession == null) {
					adminSession = repository.loginAdministrative(null);
				}
				// Every event of the batch is handled, since one save may add several tasks.
				while(events.hasNext()) {
					final Event actualEvent = events.nextEvent();
					final String actualEventPath = actualEvent.getPath();
					// getResource returns null for a path this resolver cannot see, such as a task
					// moved since; that event is passed over, so the rest of the batch is handled.
					final Resource actualResource = resourceResolver.getResource(actualEventPath);
					if(actualResource == null) {
						continue;
					}
					final Node actualNode = actualResource.adaptTo(Node.class);
					// The parent node is treated as the project and the added node as its
					// sub-task.
					final String projectPath = actualNode.getParent().getPath();
					final String newTaskPath = actualNode.getPath();
					// Task ids are the paths with the tasks root prefix removed. For example, a
					// node at /etc/taskmanagement/tasks/P/T gives project id P and task id P/T.
					final Task projectTask = taskManager.getTask(projectPath.replace("/etc/taskmanagement/tasks/", ""));
					final Task newTask = taskManager.getTask(newTaskPath.replace("/etc/taskmanagement/tasks/", ""));
					// When either lookup yields null, the node is left unchanged.
					if(null != projectTask && null != newTask){
						// An existing valid description is kept, so only tasks without one are
						// written back.
						if(!TaskManagerUtil.doesTaskContainValidDescription(newTask)){
							String taskDescription = TaskManagerUtil.getTaskDescriptionFromProjectAndTask(projectTask, newTask);
							newTask.setDescription(taskDescription);
							taskManager.saveTask(newTask);
						}
					}
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(),e);
			}			
		}
		
		protected void bindRepository(SlingRepository repository) {
			this.repository = repository;
		}

		protected void unbindRepository(SlingRepository repository) {
			if (this.repository == repository) {
				this.repository = null;
			}
		}
		
		protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
			this.resourceResolverFactory = resourceResolverFactory;
		}

		protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
			if (this.resourceResolverFactory == resourceResolverFactory) {
				this.resourceResolverFactory = null;
			}
		}
	}
