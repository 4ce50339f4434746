/*
 * Chooses a workflow participant and, when the step allows it, emails that user or group; unlike
 * the other processes here, it uses the Granite workflow API. The participant is the one selected
 * in the workflow's latest work item. getParticipant stores the work item, step arguments and
 * session in fields, and getSelectedAuthorizable, handleEmailNotifications, getEmailFields and
 * getSelectedNextStepName all read them, so these only make sense inside a getParticipant call.
 * The participant manager is closed in a finally block, whatever happens while mailing.
 */
package com.ralvanix.cq.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.ParticipantStepChooser;
import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.ralvanix.cq.workflow.domain.EmailNotificationSender;
import com.ralvanix.cq.workflow.domain.EmailTemplateConfig;
import com.ralvanix.cq.workflow.service.ParticipantNotificationManagement;
import com.day.cq.mailer.MessageGatewayService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the workflow participant and notifies it by email. 
 */
@Component(
		label = "Participant Notification",
		description = "Participant chooser that returns the selected participant and mails them",
		metatype = false)
@Service
@Property(name = "chooser.label", value = "Participant Notification")
public class ParticipantNotificationProcess implements ParticipantStepChooser,WorkflowEmailHandler{

    private static final Logger LOG = LoggerFactory.getLogger(ParticipantNotificationProcess.class);
       
    /**
     * Set through the bind methods at the end; each unbind clears its field only when the
     * departing service is the one held.
     */
    @Reference
    private ParticipantNotificationManagement participantNotificationManagement;        
    @Reference
    private MessageGatewayService messageGatewayService;
    @Reference
    private ResourceResolverFactory resourceResolverFactory;
    
    /**
     * Set by getParticipant from the selected participant name. getEmailFields calls getPrincipal
     * on it, so sending mail needs that name to have resolved.
     */
    private Authorizable authorizable;
    private WorkItem workItem;
    private MetaDataMap metadataMap;
    private WorkflowSession workflowSession;
    
    @Override
    public synchronized String getParticipant(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metadataMap) throws WorkflowException {
    	// PARTICIPANT works only as a switch: its value is never read, and the participant comes
    	// from the latest work item instead.
    	String KEY_PARTICIPANT = "PARTICIPANT";
        String configuredAuthorizable = "";
        
        // Stored for the helper methods, which take no parameters; the method is synchronized so
        // that another workflow's call doesn't overwrite them meanwhile.
        this.workItem = workItem;
        this.metadataMap = metadataMap;
        this.workflowSession = workflowSession;
        
        // Without PARTICIPANT in the step arguments there is no lookup and no mail, and
        // configuredAuthorizable is returned with its initial value.
        if(metadataMap.containsKey(KEY_PARTICIPANT)){
            configuredAuthorizable = getSelectedAuthorizable();
            authorizable = participantNotificationManagement.getParticipantAuthorizable(configuredAuthorizable);
            
            try {
                handleEmailNotifications();
            } finally {
                participantNotificationManagement.closeParticipantNotificationManager(); 
            }
       }
        
       // The returned value is the raw name from "selectedparticipant", not the resolved
       // authorizable, so it is still the chosen participant when the lookup found nothing.
       return configuredAuthorizable;
    }
    
    private String getSelectedAuthorizable(){
    	String KEY_SELECTED_PARTICIPANT = "selectedparticipant"; 
    	
    	// The last entry of the workflow's work item list counts as the most recent one, and the
    	// list needs at least one item for size()-1 to be a valid index. Example: with items
    	// [review, approve], approve's metadata is read.
    	List<WorkItem> workItems = workItem.getWorkflow().getWorkItems();
    	WorkItem lastWorkItemExecuted = workItems.get(workItems.size()-1);
    	MetaDataMap metadataMap = lastWorkItemExecuted.getMetaDataMap();
    	return metadataMap.get(KEY_SELECTED_PARTICIPANT, String.class);
    }


    /* (non-Javadoc)
     * @see com.ralvanix.cq.workflow.WorkflowEmailHandler#handleEmailNotifications()
     */
    @Override
    public void handleEmailNotifications() {
    	// Mail is opt-in: a missing SEND_EMAIL step argument counts as false.
    	boolean sendEmailNotifications = metadataMap.get(KEY_SEND_EMAIL_NOTIFICATIONS, false);
    	
    	if(sendEmailNotifications){
            List<String> emailAddresses = participantNotificationManagement.getUserGroupEmailAddresses(authorizable);
            String emailTemplatePath = DEFAULT_EMAIL_TEMPLATE_PATH;
            EmailTemplateConfig emailTemplateConfig = new EmailTemplateConfig();
            Map<String, String> templateFields = getEmailFields();
            // EMAIL_PATH from the step arguments overrides the default template path when present.
            emailTemplatePath = metadataMap.get(KEY_EMAIL_TEMPLATE_PATH,DEFAULT_EMAIL_TEMPLATE_PATH);
            
            emailTemplateConfig.setEmailTemplatePath(emailTemplatePath);
            emailTemplateConfig.setToRecepients(emailAddresses);
            emailTemplateConfig.setTemplateFields(templateFields);
            
            EmailNotificationSender emailNotificationSender = new EmailNotificationSender(emailTemplateConfig, messageGatewayService, resourceResolverFactory);
            emailNotificationSender.start();
    	}
    }
    
    /* (non-Javadoc)
     * @see com.ralvanix.cq.workflow.WorkflowEmailHandler#getEmailFields()
     */
    @Override
    public Map<String, String> getEmailFields() {
        Map<String, String> templateFields = new HashMap<String, String>();
        // The timestamp and host fields match the other handlers. The step title field instead
        // names the next step the user picked, via getSelectedNextStepName.
        templateFields.put(FIELD_KEY_TIMESTAMP, Calendar.getInstance().getTime().toString());
        templateFields.put(FIELD_KEY_HOST, metadataMap.get(KEY_HOST,DEFAULT_HOST));
        templateFields.put(FIELD_KEY_STEP_TITLE, getSelectedNextStepName());
        try {
            // If the principal lookup throws, the error is logged and the userGroup key is left
            // out instead of aborting the mail.
            templateFields.put(FIELD_KEY_USER_GROUP, authorizable.getPrincipal().getName());
        } catch (RepositoryException e) {
            LOG.error(e.getMessage(),e);
        }
        templateFields.put(FIELD_KEY_WORKFLOW_TITLE, workItem.getWorkflow().getWorkflowModel().getTitle());
        templateFields.put(FIELD_KEY_PAGE_PATH, workItem.getWorkflowData().getPayload().toString());
        // The comment comes from the current work item's metadata and may be null, which HashMap
        // accepts as a value.
        templateFields.put(FIELD_KEY_COMMENTS, workItem.getMetaDataMap().get(FIELD_KEY_COMMENTS, String.class));
        
        return templateFields;
    }

    /*
     * If there is a selected next step, this method will return the
     * title of that step.
     * 
     * Otherwise, if there is no matching selected route, this step will return the
     * title of the current step.
     * 
     */
    private String getSelectedNextStepName(){
    	List<Route> availableRoutes;
    	String KEY_SELECTED_ROUTE = "selectedroute";
		try {
			// Routes are requested for the current work item. A WorkflowException here is logged
			// and the method falls back to the current step's title.
			availableRoutes = workflowSession.getRoutes(workItem, true);
			MetaDataMap workItemMetaDataMap = workItem.getMetaDataMap();
			String selectedRouteId = workItemMetaDataMap.get(KEY_SELECTED_ROUTE, ""); 
			
			// A blank or missing "selectedroute" skips the search. Example: selectedroute "r2"
			// with routes r1 and r2 returns the name of r2; "r3" matches nothing and falls through
			// to the node title.
			if(StringUtils.isNotBlank(selectedRouteId)){
				for(Route actualRoute : availableRoutes){
					if(actualRoute.getId().equals(selectedRouteId)){
						return actualRoute.getName();
					}
				}	
			}
		} catch (WorkflowException e) {
			LOG.error(e.getMessage(),e);
		}
		
		return workItem.getNode().getTitle();
	}
    
    protected void bindParticipantNotificationManagement(ParticipantNotificationManagement participantNotificationManagement){
		this.participantNotificationManagement = participantNotificationManagement;
    }
    
    protected void unbindParticipantNotificationManagement(ParticipantNotificationManagement participantNotificationManagement){
    	if (this.participantNotificationManagement == participantNotificationManagement){
    		this.participantNotificationManagement = null;
    	}
    }
    
    protected void bindMessageGatewayService(MessageGatewayService messageGatewayService){
        this.messageGatewayService = messageGatewayService;
    }
    
    protected void unbindMessageGatewayService(MessageGatewayService messageGatewayService){
        if (this.messageGatewayService == messageGatewayService){
        	this.messageGatewayService = null;
        }
    }
    
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory){
        this.resourceResolverFactory = resourceResolverFactory;
    }
    
    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory){
        if (this.resourceResolverFactory == resourceResolverFactory){
            this.resourceResolverFactory = null;
        }
    }

}
