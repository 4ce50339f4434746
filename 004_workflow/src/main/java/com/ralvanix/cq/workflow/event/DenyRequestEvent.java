/*
 * Reacts to decisions on review tasks under /etc/taskmanagement. activate opens an administrative
 * session and registers the listener for properties added to granite:Task nodes. When a task named
 * "Review Request" receives its selectedAction, onEvent completes the parent project through
 * TaskManagerUtil, emails the requestor, or does both, according to the chosen value. The email is
 * built from a fixed template, the requestor_email of the task's parent node, and fields read from
 * the task and its parent, then sent on a separate EmailNotificationSender thread. deactivate logs
 * the session out.
 */
package com.ralvanix.cq.workflow.event;

import com.ralvanix.cq.workflow.domain.EmailNotificationSender;
import com.ralvanix.cq.workflow.domain.EmailTemplateConfig;
import com.ralvanix.cq.workflow.util.TaskManagerUtil;
import com.day.cq.mailer.MessageGatewayService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "Deny Request Event",
		description = "Listener that completes or answers a reviewed project request",
		immediate = true,
		metatype = false)
public class DenyRequestEvent implements EventListener{
		Logger LOG = LoggerFactory.getLogger(this.getClass());
		/**
		 * Shared by listener registration and event handling, and it lives from activate to
		 * deactivate.
		 */
		private Session adminSession;
		
		@Reference
		SlingRepository repository;
		
		@Reference
		MessageGatewayService messageGatewayService;
		
		@Reference
		ResourceResolverFactory resourceResolverFactory;
		
		public void activate(ComponentContext context) throws Exception {
			LOG.info("Activating DenyRequestEvent");
			try {
				adminSession = repository.loginAdministrative(null);
				
				// Deep listening covers tasks at any depth under the path. For property events,
				// the node-type filter applies to the node that owns the property.
				adminSession.getWorkspace().getObservationManager().addEventListener(this, Event.PROPERTY_ADDED, "/etc/taskmanagement", true, 
						null, 
						new String[]{"granite:Task"}, 
						false);
			} catch (RepositoryException e) {
				LOG.error("unable to register session", e);
				// Rethrowing makes activation fail instead of leaving a component that never
				// receives events.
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
				// Opened lazily when no session exists yet.
				if(adminSession == null) {
					adminSession = repository.loginAdministrative(null);
				}
				Node node = null;
				while(eventIt.hasNext()) {
					Event evt = eventIt.nextEvent();
					// For a PROPERTY_ADDED event the path names the property itself, so its parent
					// is the task node.
					Property prop = adminSession.getProperty(evt.getPath());
					node = prop.getParent();
					// A task without a name property throws here, and the catch below then drops
					// the rest of the batch.
					if(node.getProperty("name").getString().equals("Review Request")){
						// The three values are distinct, so at most one branch runs per event.
						if(prop.getName().equals("selectedAction")) {
							if(prop.getString().equals("Request Approved")) {
								handleApprovalEmailNotifications(node);
							}
							if(prop.getString().equals("Request Denied (don't send email notification)")) {
								TaskManagerUtil.completeProject(node, this.adminSession);
							}
							if(prop.getString().equals("Request Denied")) {
								// The project is completed before the email thread is started.
								TaskManagerUtil.completeProject(node, this.adminSession);
								handleApprovalEmailNotifications(node);
							}
						}
					}
				}
			} catch (Exception e) {
				LOG.error("Error while treating events",e);
			}
		}
		
		/**
		 * private methods to handle the email notifications
		 */
		private void handleApprovalEmailNotifications(Node subTask) {
			final String EMAIL_TEMPLATE_PATH = "/etc/workflow/notification/aetna/project-request-reviewed.txt";
			final String EMAIL_FROM = "workflow-notifier@company.example";
			final String PROP_REQUESTOR_EMAIL = "requestor_email";
			
			// If the requestor email cannot be read, the list stays empty and the sender is still
			// started.
			List<String> requestorEmailList = new ArrayList<>();
			try {
				String requestorEmail = subTask.getParent().getProperty(PROP_REQUESTOR_EMAIL).getString();
				requestorEmailList.add(requestorEmail);
			} catch (Exception e1) {
				LOG.error(e1.getMessage(), e1);
			}
			
			EmailTemplateConfig emailTemplateConfig = new EmailTemplateConfig();
			Map<String, String> templateFields = getApprovalEmailNotificationsFields(subTask);
			
			emailTemplateConfig.setEmailTemplatePath(EMAIL_TEMPLATE_PATH);
			emailTemplateConfig.setToRecepients(requestorEmailList);
			emailTemplateConfig.setTemplateFields(templateFields);
			emailTemplateConfig.setEmailFrom(EMAIL_FROM);
			
			EmailNotificationSender emailNotificationSender = new EmailNotificationSender(emailTemplateConfig, this.messageGatewayService, this.resourceResolverFactory);
			// start, not run, so the send happens on its own thread and onEvent returns without
			// waiting.
			emailNotificationSender.start();
		}
		
		private Map<String, String> getApprovalEmailNotificationsFields(Node subTask) {
			final String FIELD_KEY_PROJECT_NAME = "projectName";
			final String FIELD_KEY_TASK_NAME = "taskName";
			final String FIELD_KEY_TASK_STATUS = "taskStatus";
			final String FIELD_KEY_SELECTED_ACTION = "selectedAction";
			final String FIELD_KEY_COMPLETED_BY = "completedBy";
			final String FIELD_KEY_COMMENT = "comment";
			final String PROP_NAME = "name";
			final String PROP_STATUS = "status";
			
			// Reads run in order and stop at the first failure, keeping what was already put. For
			// example, a task without completedBy yields only projectName, taskName, taskStatus
			// and selectedAction.
			Map<String, String> templateFields = new HashMap<>();
			try {
				templateFields.put(FIELD_KEY_PROJECT_NAME, subTask.getParent().getProperty(PROP_NAME).getString());
				templateFields.put(FIELD_KEY_TASK_NAME, subTask.getProperty(PROP_NAME).getString());
				templateFields.put(FIELD_KEY_TASK_STATUS, subTask.getProperty(PROP_STATUS).getString());
				templateFields.put(FIELD_KEY_SELECTED_ACTION, subTask.getProperty(FIELD_KEY_SELECTED_ACTION).getString());
				templateFields.put(FIELD_KEY_COMPLETED_BY, subTask.getProperty(FIELD_KEY_COMPLETED_BY).getString());
				// comment is optional, and without it the map has no comment key.
				if(subTask.hasProperty(FIELD_KEY_COMMENT)) {
					templateFields.put(FIELD_KEY_COMMENT, subTask.getProperty(FIELD_KEY_COMMENT).getString());
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			return templateFields;
		}
		
		protected void bindRepository(SlingRepository repository) {
			this.repository = repository;
		}

		protected void unbindRepository(SlingRepository repository) {
			// Cleared only when the instance being unbound is the one held, so unbinding an old
			// service after a new one was bound keeps the new one.
			if (this.repository == repository) {
				this.repository = null;
			}
		}
		
		protected void bindMessageGatewayService(MessageGatewayService messageGatewayService) {
			this.messageGatewayService = messageGatewayService;
		}

		protected void unbindMessageGatewayService(MessageGatewayService messageGatewayService) {
			if (this.messageGatewayService == messageGatewayService) {
				this.messageGatewayService = null;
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
