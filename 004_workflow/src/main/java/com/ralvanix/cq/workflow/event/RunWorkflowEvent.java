/*
 * Starts a workflow when a user picks the run action on an activation task. activate opens an
 * administrative session and listens for properties added to granite:Task nodes under
 * /etc/taskmanagement. onEvent checks whether the property is selectedAction on the task named
 * "Activate or Deactivate the Content", with the value "Run Workflow Now (Content Path REQUIRED)".
 * If so, it hands the task node, the session and the WorkflowService to
 * WorkflowUtil.runTaskManagerWorkflow. deactivate logs the session out.
 */
package com.ralvanix.cq.workflow.event;

import com.ralvanix.cq.workflow.util.WorkflowUtil;
import com.day.cq.workflow.WorkflowService;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "Run Workflow Event",
		description = "Listener that starts the publish workflow of an activation task",
		immediate = true,
		metatype = false)
public class RunWorkflowEvent implements EventListener{
		Logger LOG = LoggerFactory.getLogger(this.getClass());
		private Session adminSession;
		
		@Reference
		private SlingRepository repository;
		
		@Reference
		private WorkflowService workflowService;
		
		public void activate(ComponentContext context) throws Exception {
			LOG.info("Activating RunWorkflowEvent");
			try {
				adminSession = repository.loginAdministrative(null);
				
				adminSession.getWorkspace().getObservationManager().addEventListener(this, Event.PROPERTY_ADDED, "/etc/taskmanagement", true, 
						null, 
						new String[]{"granite:Task"}, 
						false);
			} catch (RepositoryException e) {
				LOG.error("unable to register session", e);
				// Rethrown so activation fails instead of leaving a listener that was never
				// registered.
				throw new Exception(e);
			}
		}
		
		public void deactivate() {
			if(adminSession!=null) {
				adminSession.logout();
			}
		}
		
		@Override
		public void onEvent(EventIterator eventIt) {
			try {
				if(adminSession == null) {
					adminSession = repository.loginAdministrative(null);
				}
				while(eventIt.hasNext()) {
					Event evt = eventIt.nextEvent();
					// The event path is the added property's path, and its parent node is the
					// task.
					Property prop = adminSession.getProperty(evt.getPath());
					Node node = prop.getParent();
					// A task lacking a name property throws, and the catch below skips the
					// remaining events of the batch.
					if(node.getProperty("name").getString().equals("Activate or Deactivate the Content")){
						if(prop.getName().equals("selectedAction")) {
							// Any other value of selectedAction is ignored.
							if(prop.getString().equals("Run Workflow Now (Content Path REQUIRED)")) {
								WorkflowUtil.runTaskManagerWorkflow(node,this.adminSession,this.workflowService);
							}
						}
					}
				}
			} catch (Exception e) {
				LOG.error("Error while treating events",e);
			}
		}
		
		
		protected void bindRepository(SlingRepository repository) {
			this.repository = repository;
		}

		protected void unbindRepository(SlingRepository repository) {
			// Only the held instance is cleared, so a late unbind of a replaced service does not
			// null the new one.
			if (this.repository == repository) {
				this.repository = null;
			}
		}
		
		protected void bindWorkflowService(WorkflowService workflowService) {
			this.workflowService = workflowService;
		}

		protected void unbindWorkflowService(WorkflowService workflowService) {
			if (this.workflowService == workflowService) {
				this.workflowService = null;
			}
		}
		
		
	}
