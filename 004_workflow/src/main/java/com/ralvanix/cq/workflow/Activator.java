package com.ralvanix.cq.workflow;

import com.ralvanix.cq.workflow.service.TaskManagementService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    private TaskManagementService taskManagementService;
    
    /**
     * Runs the four task-management setup calls in this order on bundle start; the service is
     * looked up in the service registry when it was not bound through bindTaskManagementService.
     */
    public void start(BundleContext context) throws Exception {
    	
    	LOG.info("Starting Examplecorp Workflow bundle");
    	if (this.taskManagementService == null) {
    		ServiceReference taskManagementServiceReference = context.getServiceReference(TaskManagementService.class);
    		this.taskManagementService = (TaskManagementService) context.getService(taskManagementServiceReference);
    	}
    	//Creating workflow tasks folders on bundle start
    	taskManagementService.createRequestsFolder();
    	taskManagementService.handleTasksStructure();
    	taskManagementService.initializeNewTaskActionNames();
    	taskManagementService.syncProjectIdName();
    }
 
    public void stop(BundleContext context) throws Exception {
    	
    	LOG.info("Stopping Examplecorp Workflow bundle");
    }
    
    protected void bindTaskManagementService(TaskManagementService taskManagementService){
    	this.taskManagementService = taskManagementService;
    }
    
    protected void unbindTaskManagementService(TaskManagementService taskManagementService){
    	// Clears the reference only if the instance being unbound is the one held, so unbinding an
    	// already replaced service keeps the current one.
    	if (this.taskManagementService == taskManagementService){
    		this.taskManagementService = null;
    	}
    }
 
}
