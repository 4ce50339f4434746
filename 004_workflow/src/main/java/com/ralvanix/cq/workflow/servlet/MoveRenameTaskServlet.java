/*
 * Handles POST requests that move or rename a project. It reads the old path, new path and new
 * name from request parameters and passes them, with the caller's resource resolver, to
 * TaskManagerUtil.moveRenameProject. The boolean that call returns picks a fixed JSON body and
 * HTTP status.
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
 * Servlet that allows to move renamed project to new location.
 *
 */
@SlingServlet(
		label = "Workflow Move Rename Task Servlet",
		paths = "/bin/workflow/task/moverename",
		methods = "POST")
public class MoveRenameTaskServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = -3499395167198107976L;
 
	private static final Logger LOG = LoggerFactory.getLogger(MoveRenameTaskServlet.class);
	
	/**
	 * The current project path is read from the parameter named project-name, and the target
	 * folder and new name come from the two parameters below. A missing parameter reaches the
	 * helper as null.
	 */
	private static final String PARAM_OLD_PROJECT_PATH = "project-name";
	private static final String PARAM_PROJECT_PATH = "new-project-path";
	private static final String PARAM_PROJECT_NAME = "new-project-name";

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
    	// Stays false unless the helper runs and returns true, so a null resolver and a failed
    	// move both end in the error response.
    	boolean operationResult = false;
    	
    	// Get Resource Resolver: the caller's own, so that only what the caller may change is changed
		resourceResolver = request.getResourceResolver();
		
		// Get servlet input parameters:
		String oldProjectPath = request.getParameter(PARAM_OLD_PROJECT_PATH);
		String projectPath = request.getParameter(PARAM_PROJECT_PATH);
		String projectName = request.getParameter(PARAM_PROJECT_NAME);
		
		// Get writer for output
		PrintWriter pw = response.getWriter();

		if (resourceResolver != null) {
			// Move/Rename project according to input params:
			operationResult = TaskManagerUtil.moveRenameProject(resourceResolver, oldProjectPath, projectPath, projectName);
		}
	
		// Set response type and output response depending on result
		response.setContentType(CONTENT_TYPE_JSON);
		// Success gives 200 with the success body. Every other outcome gives 500 with the error
		// body, so a caller cannot tell a bad parameter from a repository failure.
		if (operationResult) {
			pw.write(JSON_SUCCESS);
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			pw.write(JSON_ERROR);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// The status is set before this flush because flushing commits the response, and after
		// that the status can no longer change.
		pw.flush();
    }
	
    /// **** OSGI Service Binding *****
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}	
	
	/**
	 * Clears the field only when the departing factory is the one held, so an unbind that arrives
	 * after a replacement was bound leaves the new factory in place.
	 */
	protected void unbindResourceResolverFactory(final ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
        	this.resourceResolverFactory = null;
        }
    }
}
