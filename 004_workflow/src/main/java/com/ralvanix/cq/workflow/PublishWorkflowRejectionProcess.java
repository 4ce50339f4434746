/*
 * Handles a rejected publish workflow. For a JCR path payload it resolves the user group named in
 * the USER_GROUP step argument, emails that group if SEND_EMAIL is set, and then terminates the
 * workflow. execute stores the work item, session and step arguments in fields that
 * handleEmailNotifications, getEmailFields and getWorkflowRejectionUser read, so these helpers
 * depend on execute having set them first. The mail carries the same fields as the participant
 * notification, plus the user id from the last history entry as the rejecting user.
 */
package com.ralvanix.cq.workflow;

import com.ralvanix.cq.workflow.domain.EmailNotificationSender;
import com.ralvanix.cq.workflow.domain.EmailTemplateConfig;
import com.ralvanix.cq.workflow.service.ParticipantNotificationManagement;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.HistoryItem;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "Publish Workflow Rejection",
		description = "Workflow process that mails the group about the rejection and terminates the workflow",
		metatype = false)
@Service
@Property(name = "process.label", value = "Publish Workflow Rejection")
public class PublishWorkflowRejectionProcess implements WorkflowProcess,WorkflowEmailHandler{
    
	private static final Logger LOG = LoggerFactory.getLogger(PublishWorkflowRejectionProcess.class);
    
    private static final String TYPE_JCR_PATH = "JCR_PATH";
    /**
     * Set through the bind methods at the end; each unbind clears its field only when handed the
     * instance currently held.
     */
    @Reference
    private ParticipantNotificationManagement participantNotificationManagement;        
    @Reference
    private MessageGatewayService messageGatewayService;
    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    /**
     * Resolved from USER_GROUP in execute. handleEmailNotifications is called only when it is
     * non-null, so getEmailFields can call getPrincipal on it.
     */
    private Authorizable authorizable;
    private WorkItem workItem;
    private WorkflowSession workflowSession;
    private MetaDataMap metadataMap;
    

    @Override
    public synchronized void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metadataMap) throws WorkflowException {        
        WorkflowData workflowData = workItem.getWorkflowData();
        
        // Kept in fields for the helper methods; the method is synchronized so that another
        // workflow's run doesn't overwrite them meanwhile.
        this.workItem = workItem;
        this.metadataMap = metadataMap;
        this.workflowSession = workflowSession;
        
        // For any other payload type nothing is mailed and this step does not terminate the
        // workflow.
        if(workflowData.getPayloadType().equals(TYPE_JCR_PATH)){
            
        	String NOTIFICATION_USER_GROUP = "USER_GROUP";
        	
            if(metadataMap.containsKey(NOTIFICATION_USER_GROUP)){
                String configuredUserGroup = metadataMap.get(NOTIFICATION_USER_GROUP,String.class);
                
                // Keeps the text after the last slash, so a group given as a path such as
                // "/home/groups/x/reviewers" becomes "reviewers". With no slash, lastIndexOf gives
                // -1, the start index becomes 0 and the whole value is kept.
                configuredUserGroup = configuredUserGroup.substring(configuredUserGroup.lastIndexOf("/") + 1);
                
                authorizable = participantNotificationManagement.getParticipantAuthorizable(configuredUserGroup);
                
                if(authorizable != null)
                	handleEmailNotifications();
                                
                // Runs whether or not the group was found, once the lookup has been made.
                participantNotificationManagement.closeParticipantNotificationManager();
            }
            
            // Reached for every JCR path payload, with or without USER_GROUP, so the workflow
            // instance ends whenever this step completes without an exception.
            workflowSession.terminateWorkflow(workItem.getWorkflow());
        }
    }
    
    /* (non-Javadoc)
     * @see com.ralvanix.cq.workflow.WorkflowEmailHandler#handleEmailNotifications()
     */
    @Override
    public void handleEmailNotifications() {
        // A missing SEND_EMAIL counts as false, so mail goes out only when the step enables it.
        boolean sendEmailNotifications = metadataMap.get(KEY_SEND_EMAIL_NOTIFICATIONS, false);
        if(sendEmailNotifications){
            List<String> emailAddresses = participantNotificationManagement.getUserGroupEmailAddresses(authorizable);
            String emailTemplatePath = DEFAULT_EMAIL_TEMPLATE_PATH;
            EmailTemplateConfig emailTemplateConfig = new EmailTemplateConfig();
            Map<String, String> templateFields = getEmailFields();
            // EMAIL_PATH, when set, replaces the default template path.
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
        // The rejecting user's key is local to this class, unlike the shared keys in
        // WorkflowEmailHandler.
        String FIELD_KEY_REJECTION_USER = "rejectionUser";
        Map<String, String> templateFields = new HashMap<String, String>();
        String rejectionUser = getWorkflowRejectionUser();
        
        templateFields.put(FIELD_KEY_TIMESTAMP, Calendar.getInstance().getTime().toString());
        templateFields.put(FIELD_KEY_HOST, metadataMap.get(KEY_HOST,DEFAULT_HOST));
        // Here the step title is the current node's own title, not a chosen route.
        templateFields.put(FIELD_KEY_STEP_TITLE, workItem.getNode().getTitle());
        try {
            // A RepositoryException while reading the principal is logged and the userGroup key is
            // left out.
            templateFields.put(FIELD_KEY_USER_GROUP, authorizable.getPrincipal().getName());
        } catch (RepositoryException e) {
            LOG.error(e.getMessage(),e);
        }
        templateFields.put(FIELD_KEY_WORKFLOW_TITLE, workItem.getWorkflow().getWorkflowModel().getTitle());
        templateFields.put(FIELD_KEY_PAGE_PATH, workItem.getWorkflowData().getPayload().toString());
        templateFields.put(FIELD_KEY_COMMENTS, workItem.getMetaDataMap().get(FIELD_KEY_COMMENTS, String.class));
        // Without history there is no rejecting user, and the rejectionUser key is omitted.
        if(rejectionUser != null)
            templateFields.put(FIELD_KEY_REJECTION_USER, rejectionUser);
        
        return templateFields;
    }
    
    /*
     * Returns the user id of the most recent history item of the workflow,
     * or null if there is no history.
     */
    private String getWorkflowRejectionUser(){
        List<HistoryItem> workflowHistory;
        HistoryItem lastHistoryItem;
        try {
            // The last entry of the history list is taken as the rejection. Example: with entries
            // [start, review], the user id of review is returned.
            workflowHistory = workflowSession.getHistory(workItem.getWorkflow());
            if(workflowHistory != null && workflowHistory.size() > 0){
                lastHistoryItem = workflowHistory.get(workflowHistory.size()-1);
                return lastHistoryItem.getUserId();
            }
        } catch (WorkflowException e) {
            // A WorkflowException from the history lookup is logged and treated like an empty
            // history.
            LOG.error(e.getMessage(),e);
        }
        
        return null;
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
