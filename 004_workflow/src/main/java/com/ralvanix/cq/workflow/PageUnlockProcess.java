/*
 * Unlocks the page named by a JCR path payload. When the unlock succeeds, it records the lock
 * owner reported by PageOperationsService under "jcr:lockOwner" in the workflow metadata, where
 * PageUnlockNotificationProcess later reads it. For any other payload type the step does nothing.
 */
package com.ralvanix.cq.workflow;

import com.ralvanix.cq.workflow.service.PageOperationsService;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlocks the page and remembers the user that locked it in the workflow metadata.
 */
@Component(
		label = "Page Unlock",
		description = "Workflow process that unlocks the payload page and keeps its lock owner",
		metatype = false)
@Service
@Property(name = "process.label", value = "Page Unlock")
public class PageUnlockProcess implements WorkflowProcess{
	private static final Logger LOG = LoggerFactory.getLogger(PageUnlockProcess.class);
	
	/** JCR_PATH value */
	private static final String TYPE_JCR_PATH = "JCR_PATH";
	
	/**
	 * Both references are set through the bind methods below; each unbind clears its field only
	 * when handed the instance currently held.
	 */
	@Reference
	private PageOperationsService pageOperationsService;
	@Reference
	private SlingRepository repository;
	
	@Override
	public void execute(WorkItem workflowItem, WorkflowSession workflowSession, MetaDataMap args)throws WorkflowException {
        WorkflowData workflowData = workflowItem.getWorkflowData();
        
        if (workflowData.getPayloadType().equals(TYPE_JCR_PATH)){
            String pagePath = workflowData.getPayload().toString();
            // A false result skips the metadata write, so a later notification step finds no lock
            // owner and sends nothing.
            boolean unlockResult = pageOperationsService.unlock(pagePath);
            if(unlockResult){
                Session adminSession = null;
                try{
                	adminSession = repository.loginAdministrative(null);
                    // Called after unlock and with no path argument, so the owner it returns comes
                    // from the service's own state rather than from the payload.
                    String lockOwner = pageOperationsService.getLockOwner();
                    workflowData.getMetaDataMap().put("jcr:lockOwner", lockOwner);
                    adminSession.save();
                }catch(Exception e){
                    LOG.error(e.getMessage());
                }finally{
                    // The administrative session is logged out even after a failure, but only if
                    // the login succeeded.
                    if(adminSession != null)
                        adminSession.logout();
                }
            }
       }
	}
	
	 protected void bindPageOperationsService(PageOperationsService pageOperationsService){
		 this.pageOperationsService = pageOperationsService;
	    }
	    
	    protected void unbindPageOperationsService(PageOperationsService pageOperationsService){
	    	if (this.pageOperationsService == pageOperationsService){
	    		this.pageOperationsService = null;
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
}
