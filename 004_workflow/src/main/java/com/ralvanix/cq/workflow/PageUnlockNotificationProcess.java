/*
 * Mails the user recorded as a page's lock owner once a workflow has unlocked the page. execute
 * runs only for a JCR path payload whose workflow metadata holds "jcr:lockOwner", the key
 * PageUnlockProcess writes after a successful unlock. It resolves that user through
 * ParticipantNotificationManagement and calls handleEmailNotifications, which gets the recipients
 * and the template fields from getEmailFields and passes them to an EmailNotificationSender; then
 * it closes the notification manager. The work item, the step arguments and the resolved user pass
 * between these methods through instance fields set in execute, so both helper methods need
 * execute to have set them first.
 */
package com.ralvanix.cq.workflow;

import com.ralvanix.cq.workflow.domain.EmailNotificationSender;
import com.ralvanix.cq.workflow.domain.EmailTemplateConfig;
import com.ralvanix.cq.workflow.service.ParticipantNotificationManagement;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;

/**
 * Notifies the user who locked the page that it has been unlocked
 */
@Component(
		label = "Page Unlock Notification",
		description = "Workflow process that mails the former lock owner of the payload page",
		metatype = false)
@Service
@Property(name = "process.label", value = "Page Unlock Notification")
public class PageUnlockNotificationProcess implements WorkflowProcess,WorkflowEmailHandler{
	/** JCR_PATH value */
	private static final String TYPE_JCR_PATH = "JCR_PATH";
	
	/**
	 * The four references are set through the bind methods below. Each unbind clears its field
	 * only when the departing service is the one held, so a late unbind of an old instance does
	 * not wipe a newer binding.
	 */
	@Reference
	private ParticipantNotificationManagement participantNotificationManagement;
	@Reference
	private SlingRepository repository;
	@Reference
	private MessageGatewayService messageGatewayService;
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	
	private WorkItem workItem;
    private MetaDataMap metadataMap;
    /**
     * Holds whatever getParticipantAuthorizable returned for the lock owner name; when that is
     * null, handleEmailNotifications sends nothing.
     */
    private Authorizable lockOwnerAuthorizable;
	
    @Override
	public synchronized void execute(WorkItem workflowItem, WorkflowSession workflowSession, MetaDataMap args)throws WorkflowException {
        WorkflowData workflowData = workflowItem.getWorkflowData();
        // Both conditions must hold. Any other payload type, or metadata without "jcr:lockOwner"
        // (as when the unlock step reported failure and wrote nothing), ends the step with no
        // lookup and no mail.
        if (workflowData.getPayloadType().equals(TYPE_JCR_PATH) && workflowData.getMetaDataMap().containsKey("jcr:lockOwner")) {
            String lockOwner = workflowData.getMetaDataMap().get("jcr:lockOwner",String.class);
            // Kept in fields because handleEmailNotifications and getEmailFields take no
            // parameters and read the work item, step arguments and lock owner from here. The
            // method is synchronized so that another run doesn't overwrite them meanwhile.
            this.workItem = workflowItem;
            this.metadataMap = args;
            this.lockOwnerAuthorizable = participantNotificationManagement.getParticipantAuthorizable(lockOwner);
            handleEmailNotifications();
            // Runs whether or not an authorizable was found, once the lookup has been made for
            // this run.
            participantNotificationManagement.closeParticipantNotificationManager();
        }
	}

    /* (non-Javadoc)
     * @see com.ralvanix.cq.workflow.WorkflowEmailHandler#handleEmailNotifications()
     */
    @Override
    public void handleEmailNotifications() {
        // Unlike the participant and rejection handlers, this one does not read the SEND_EMAIL
        // step argument; a resolved lock owner is enough to send.
        if (lockOwnerAuthorizable != null) {
            List<String> lockOwnerEmailAddress = participantNotificationManagement.getUserGroupEmailAddresses(lockOwnerAuthorizable);
            EmailTemplateConfig emailTemplateConfig = new EmailTemplateConfig();
            Map<String, String> templateFields = getEmailFields();
            // The template is chosen per workflow step: the EMAIL_PATH argument when set,
            // otherwise DEFAULT_EMAIL_TEMPLATE_PATH from WorkflowEmailHandler.
            String emailTemplatePath = metadataMap.get(KEY_EMAIL_TEMPLATE_PATH, DEFAULT_EMAIL_TEMPLATE_PATH);
            
            emailTemplateConfig.setEmailTemplatePath(emailTemplatePath);
            emailTemplateConfig.setToRecepients(lockOwnerEmailAddress);
            emailTemplateConfig.setTemplateFields(templateFields);
            
            EmailNotificationSender emailNotificationSender = new EmailNotificationSender(emailTemplateConfig, messageGatewayService, resourceResolverFactory);
            // Delivery is handed to EmailNotificationSender, which receives the template config
            // together with the mail gateway and the resolver factory.
            emailNotificationSender.start();
        }
    }
    
    /* (non-Javadoc)
     * @see com.ralvanix.cq.workflow.WorkflowEmailHandler#getEmailFields()
     */
    @Override
    public Map<String, String> getEmailFields() {
        // Builds five fields; unlike the other handlers there is no userGroup or comment entry, so
        // those keys are absent from the map.
        Map<String, String> templateFields = new HashMap<String, String>();
        // Current server time rendered by Date.toString, so its format and time zone follow the
        // JVM defaults.
        templateFields.put(FIELD_KEY_TIMESTAMP, Calendar.getInstance().getTime().toString());
        // Host comes from the step's HOST argument, falling back to DEFAULT_HOST.
        templateFields.put(FIELD_KEY_HOST, metadataMap.get(KEY_HOST,DEFAULT_HOST));
        // The payload becomes the page path field; execute has already checked that it is a JCR
        // path.
        templateFields.put(FIELD_KEY_PAGE_PATH, workItem.getWorkflowData().getPayload().toString());
        templateFields.put(FIELD_KEY_WORKFLOW_TITLE, workItem.getWorkflow().getWorkflowModel().getTitle());
        templateFields.put(FIELD_KEY_STEP_TITLE, workItem.getNode().getTitle());
        return templateFields;
    }

	protected void bindParticipantNotificationManagement(ParticipantNotificationManagement participantNotificationManagement){
		this.participantNotificationManagement = participantNotificationManagement;
    }
    
    protected void unbindParticipantNotificationManagement(ParticipantNotificationManagement participantNotificationManagement){
    	if (this.participantNotificationManagement == participantNotificationManagement){
    		this.participantNotificationManagement = null;
    	}
    }
    
    protected void bindRepository(SlingRepository repository){
        this.repository = repository;
    }
    
    protected void unbindRepository(SlingRepository repository){
        if (this.repository == repository){
        	this.repository = null;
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
