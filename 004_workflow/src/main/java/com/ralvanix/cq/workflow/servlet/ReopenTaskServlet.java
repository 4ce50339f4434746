/*
 * Handles POST requests that reopen a task. The task name and a comment from the request go, with
 * the caller's resource resolver, to TaskManagerUtil.reopenTask, and its boolean result picks a
 * fixed JSON body and status.
 */
package com.ralvanix.cq.workflow.servlet;

import com.ralvanix.cq.workflow.util.TaskManagerUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that allows to reopen a Task.
 *
 */
@SlingServlet(
		label = "Workflow Reopen Task Servlet",
		paths = "/bin/workflow/task/reopen",
		methods = "POST")
public class ReopenTaskServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 4821484991023354787L;
 
	private static final Logger LOG = LoggerFactory.getLogger(ReopenTaskServlet.class);
	
	/**
	 * Both parameters are passed on as read, so an absent one reaches reopenTask as null.
	 */
	private static final String PARAM_TASK_NAME = "task-name";
	private static final String PARAM_COMMENT = "comment";

	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	
    @Override
    protected void doPost(SlingHttpServletRequest request, 
    					SlingHttpServletResponse response) 
    		throws ServletException, IOException {
    	
    	final String CONTENT_TYPE_JSON = "application/json";
    	final String JSON_SUCCESS = "{ \"result\" : \"success\" }";
    	final String JSON_ERROR = "{ \"result\" : \"error\" }";
    	ResourceResolver resourceResolver = null;
    	// Becomes true only when the resolver exists and reopenTask returns true; otherwise the
    	// error branch below is taken.
    	boolean operationResult = false;
    	
		// Get servlet input parameters:
    	String taskName = request.getParameter(PARAM_TASK_NAME);
		String comment = request.getParameter(PARAM_COMMENT);
		PrintWriter pw = response.getWriter();

    	// Get Resource Resolver: the caller's own, so that only what the caller may change is changed
		resourceResolver = request.getResourceResolver();
		
		if (resourceResolver != null) {
			operationResult = TaskManagerUtil.reopenTask(resourceResolver, taskName, comment);
		}
	
		// Set response type and output response depending on result
		response.setContentType(CONTENT_TYPE_JSON);
		// A true result yields 200 with the success body, and anything else yields 500 with the
		// error body; the body carries no further detail.
		if (operationResult) {
			pw.write(JSON_SUCCESS);
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			pw.write(JSON_ERROR);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// Flushing commits the response, which is why the status is set just before this call
		// rather than after it.
		pw.flush();
    }
	
    /// **** OSGI Service Binding *****
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}	
	
	/**
	 * The identity check stops an unbind for a factory that was already replaced from clearing the
	 * one now bound.
	 */
	protected void unbindResourceResolverFactory(final ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
        	this.resourceResolverFactory = null;
        }
    }
}
