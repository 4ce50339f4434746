/*
 * Notifies subscribers when a page is activated. For a JCR path payload it reads a server domain
 * and an optional content mapping from the PROCESS_ARGS step argument and a comment from the work
 * item's metadata, then passes these with the page path to UsersNotificationsService.
 */
package com.ralvanix.cq.workflow;

import com.ralvanix.cq.workflow.service.UsersNotificationsService;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(
		label = "Users Notifications",
		description = "Workflow process that mails the subscribers of the activated page",
		metatype = false)
@Service
@Property(name = "process.label", value = "Users Notifications")
public class UsersNotificationsProcess implements WorkflowProcess{

	private static final String TYPE_JCR_PATH = "JCR_PATH";
	private static final String PROCESS_ARGS = "PROCESS_ARGS";
	
	private static final String DEFAULT_SERVER_DOMAIN = "http://localhost:4502";
	private static final String DEFAULT_CONTENT_MAPPING = "";
	
	private static final String COMMENT = "comment";
	/**
	* The Notifications service.
	*/
	@Reference
	UsersNotificationsService usersNotificationService;
	
	public void execute(WorkItem workflowItem, WorkflowSession workflowSession, MetaDataMap args)throws WorkflowException {
        WorkflowData workflowData = workflowItem.getWorkflowData();
              
        if (workflowData.getPayloadType().equals(TYPE_JCR_PATH)){
        	String path = workflowData.getPayload().toString();
        	
        	// PROCESS_ARGS is read as "domain,mapping". When it is missing, DEFAULT_SERVER_DOMAIN
        	// is used; it has no comma, so the mapping stays at its default.
        	String serverDomain = args.get(PROCESS_ARGS,DEFAULT_SERVER_DOMAIN);
        	
        	String contentMapping = DEFAULT_CONTENT_MAPPING;
            String[] workArgs = serverDomain.split(",");
            String comment = "";
                        
            MetaDataMap metadataMap = workflowItem.getMetaDataMap();
            
            if(workArgs.length > 1) {
                serverDomain = workArgs[0].trim();
                contentMapping = workArgs[1].trim();
            }
            // The comment is read only when the key exists, and its value is cast to String.
            if(metadataMap.containsKey(COMMENT)){
            	comment = (String)workflowItem.getMetaDataMap().get(COMMENT);
            }
            
            usersNotificationService.notifyUsersPageActivation(path,serverDomain,contentMapping,comment);   
        }
	}
	
	protected void bindUsersNotificationService(UsersNotificationsService usersNotificationsService){
		this.usersNotificationService = usersNotificationsService;
	}
   
	protected void unbindUsersNotificationService(UsersNotificationsService usersNotificationsService){
		if (this.usersNotificationService == usersNotificationsService){
			this.usersNotificationService = null;
		}
	}
}
