package com.ralvanix.cq.workflow;

import com.ralvanix.cq.workflow.service.TaskManagementService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    private TaskManagementService taskManagementService;
    
    private ServiceTracker taskManagementServiceTracker;
    
    /**
     * Runs the four task-management setup calls in this order on bundle start. When the service was
     * not bound through bindTaskManagementService, it is tracked in the service registry: the
     * bundle's own components are registered only once it has started, so the setup runs as soon
     * as the service is there, at once if it already is.
     */
    public void start(final BundleContext context) throws Exception {
    	
    	LOG.info("Starting Examplecorp Workflow bundle");
    	if (this.taskManagementService == null) {
    		taskManagementServiceTracker = new ServiceTracker(context, TaskManagementService.class.getName(), null) {
    			@Override
    			public Object addingService(ServiceReference reference) {
    				TaskManagementService service = (TaskManagementService) context.getService(reference);
    				bindTaskManagementService(service);
    				try {
    					// With the service bound, start runs the setup.
    					start(context);
    				} catch (Exception e) {
    					LOG.error(e.getMessage(), e);
    				}
    				return service;
    			}
    		};
    		taskManagementServiceTracker.open();
    		return;
    	}
    	//Creating workflow tasks folders on bundle start
    	taskManagementService.createRequestsFolder();
    	taskManagementService.handleTasksStructure();
    	taskManagementService.initializeNewTaskActionNames();
    	taskManagementService.syncProjectIdName();
    }
 
    public void stop(BundleContext context) throws Exception {
    	
    	LOG.info("Stopping Examplecorp Workflow bundle");
    	if (taskManagementServiceTracker != null) {
    		taskManagementServiceTracker.close();
    	}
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
