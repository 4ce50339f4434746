/*
 * Creates a task project from a posted form. An adapter turns the request into a task domain
 * object, and an administrative resource resolver supplies the TaskManager. TaskManagerUtil then
 * creates the project, a review request sub task and the remaining sub tasks, in that order. After
 * that the requestor is sent a project-created email and
 * taskManagementService.handleTasksStructure runs. The outcome picks the redirect: a confirmation
 * page, or an error page carrying the exception message. Each page comes from a request attribute
 * or parameter, is used only when it is a local path, and otherwise falls back to a fixed page.
 */
package com.ralvanix.cq.workflow.servlet;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.ralvanix.cq.workflow.adapter.AetnaTaskAdapter;
import com.ralvanix.cq.workflow.domain.AetnaTask;
import com.ralvanix.cq.workflow.domain.EmailNotificationSender;
import com.ralvanix.cq.workflow.domain.EmailTemplateConfig;
import com.ralvanix.cq.workflow.service.TaskManagementService;
import com.ralvanix.cq.workflow.util.TaskManagerUtil;
import com.day.cq.mailer.MessageGatewayService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		label = "Workflow Task Servlet",
		paths = "/bin/workflow/task",
		methods = "POST")
public class TaskServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = -5706659704934406622L;

	private static final Logger LOG = LoggerFactory.getLogger(TaskServlet.class);

  	@Reference
  	private SlingRepository repository;
  	
  	@Reference
  	private ResourceResolverFactory resolverFactory;

    @Reference
    MessageGatewayService messageGatewayService;

	@Reference
	private TaskManagementService taskManagementService;

	@Override
    protected void doPost(SlingHttpServletRequest request, 
    					SlingHttpServletResponse response) 
    		throws ServletException, IOException {
    	
    	Session session = null;
    	ResourceResolver resourceResolver = null;
    	
    	boolean requestResult = false;
    	// Holds the message of any exception caught below. It stays null when the only failure is
    	// a missing TaskManager.
    	String resultErrorMessage = null;
    	try {
    		AetnaTask aetnaTask = AetnaTaskAdapter.getAetnaTaskFromRequest(request);
    			
	        session = repository.loginAdministrative(null);
	        
	        resourceResolver = resolverFactory.getAdministrativeResourceResolver(null);			
			TaskManager taskManager = resourceResolver.adaptTo(TaskManager.class);
		  								    								
			// Adapting can yield null; in that case nothing is created and the request ends on the
			// error branch with no error message.
			if (taskManager != null) {
				// Create Task Project:
				Task taskProject = TaskManagerUtil.createTaskProject(resourceResolver, taskManager, aetnaTask);
				LOG.info("Task Project Created ID: " + taskProject.getId());

				// Create Sub Task "Review Request"
				Task subTaskReviewRequest = TaskManagerUtil.createSubTaskReviewRequest(taskManager, taskProject);
				LOG.info("SubTask Review Request Created ID: " + subTaskReviewRequest.getId());

				// Create the other sub tasks
				TaskManagerUtil.createOtherSubTasks(taskManager, taskProject, aetnaTask);
				
				// Runs before requestResult is set, so an exception while building or sending the
				// email sends the user to the error page even though the project and sub tasks
				// already exist.
				handleProjectCreatedEmailNotifications(taskProject);
				
				requestResult = true;
				
	    		// Called after requestResult is set, so an exception here is logged but the user
	    		// is still redirected to the confirmation page.
	    		taskManagementService.handleTasksStructure();
	        } else {
	        	LOG.error("TaskManager is NULL");
	        }
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			resultErrorMessage = e.getMessage();
		} finally {
            // The null checks cover a failure before either the session or the resolver was
            // obtained, for example in the adapter; otherwise both are released on every path.
            if (session != null) {
            	session.logout();
            }
            if (resourceResolver != null) {
            	resourceResolver.close();
            }
        }
        
        if (requestResult) {
        	// A request attribute takes precedence, and the parameter of the same name is read
        	// only when the attribute is null or empty.
        	String confirmationPage = (String)request.getAttribute("confirmationpage");
        	
        	if (StringUtils.isEmpty(confirmationPage)) {
        		confirmationPage = request.getParameter("confirmationpage");
        	}
        	
        	if (isLocalPath(confirmationPage)) {
        		response.sendRedirect(confirmationPage);
        	} else {
        		response.sendRedirect("/content/aetna-workflow/servlet-post-example-confirmation.html?wcmmode=disabled");
        	}
        } else {
        	String errorPage = (String)request.getAttribute("errorpage");
        	
        	if (StringUtils.isEmpty(errorPage)) {
        		errorPage = request.getParameter("errorpage");
        	}
        	
        	if (isLocalPath(errorPage)) {
        		// The error joins any existing query string. For example, /err.html?lang=en
        		// becomes /err.html?lang=en&error= followed by the encoded message, and a null
        		// message is encoded as the text null.
        		response.sendRedirect(errorPage + (errorPage.contains("?") ? "&" : "?") + "error="
        				+ URLEncoder.encode(String.valueOf(resultErrorMessage), "UTF-8"));
        	} else {
        		response.sendRedirect("/content/aetna-workflow/servlet-post-example-confirmation.html?wcmmode=disabled");
        	}
        }		        
	}
	
	/**
	 * Only a path on this site is a redirect target, so a posted page can't send the user elsewhere.
	 */
	private static boolean isLocalPath(String page) {
		// Accepts only values that start with a single slash. /content/done.html passes, while
		// //host/page and /\host/page, which browsers may read as another host, fail, and so does
		// null, which startsWith rejects.
		return StringUtils.startsWith(page, "/") && !StringUtils.startsWithAny(page, new String[] {"//", "/\\"});
	}
	
    /**
     * Builds an email configuration from the project-created template and the project's
     * requestor_email property, then hands it with the mail gateway and resolver factory to
     * EmailNotificationSender and calls start. The recipient list holds exactly one address.
     */
    private void handleProjectCreatedEmailNotifications(Task projectTask) {
	    final String EMAIL_TEMPLATE_PATH = "/etc/workflow/notification/aetna/project-created.txt";
	    final String EMAIL_FROM = "workflow-sender@mail.example";
	    final String PROP_REQUESTOR_EMAIL = "requestor_email";

	    List<String> requestorEmailList = new ArrayList<String>();
	    requestorEmailList.add(projectTask.getProperty(PROP_REQUESTOR_EMAIL).toString());
	    
	    EmailTemplateConfig emailTemplateConfig = new EmailTemplateConfig();
	    Map<String, String> mTemplateFields = getProjectCreatedEmailNotificationsFields(projectTask);
	    
	    emailTemplateConfig.setEmailTemplatePath(EMAIL_TEMPLATE_PATH);
	    emailTemplateConfig.setToRecepients(requestorEmailList);
	    emailTemplateConfig.setTemplateFields(mTemplateFields);
	    emailTemplateConfig.setEmailFrom(EMAIL_FROM);
	    
	    EmailNotificationSender emailNotificationSender = new EmailNotificationSender(emailTemplateConfig, 
	    																			messageGatewayService,
	    																			resolverFactory);
	    
	    emailNotificationSender.start();
    }
    
	/**
	 * Collects the project name, audience and description for the template. If one lookup throws,
	 * the error is logged and the entries already put are returned, so the email may lack the
	 * later fields.
	 */
	private Map<String, String> getProjectCreatedEmailNotificationsFields(Task projectTask) {
	    final String FIELD_KEY_PROJECT_NAME = "projectName";
	    final String FIELD_KEY_TARGET_AUDIENCE = "targetAudience";
	    final String FIELD_KEY_DETAILED_DESCRIPTION = "detailedDescription";
	    final String PROP_REQUEST_AUDIENCE = "request_audience";
	    final String PROP_REQUEST_DESCRIPTION = "request_description";
	    
	    Map<String, String> mTemplateFields = new HashMap<String, String>();
	    try {
	    	mTemplateFields.put(FIELD_KEY_PROJECT_NAME, projectTask.getName());
	    	mTemplateFields.put(FIELD_KEY_TARGET_AUDIENCE, projectTask.getProperty(PROP_REQUEST_AUDIENCE).toString());
	    	mTemplateFields.put(FIELD_KEY_DETAILED_DESCRIPTION, projectTask.getProperty(PROP_REQUEST_DESCRIPTION).toString());
	    } catch (Exception e) {
	    	LOG.error(e.getMessage(), e);
	    }
	    
	    return mTemplateFields;
	}
	
    /// **** OSGI Service Binding *****
	
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}
	
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}	
	
	/**
	 * Each unbind clears its field only when the departing service is the one held, so an unbind
	 * that arrives after a replacement was bound keeps the new service.
	 */
	protected void unbindResolverFactory(final ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
        	this.resolverFactory = null;
        }
    }

	protected void bindMessageGatewayService(MessageGatewayService messageGatewayService) {
		this.messageGatewayService = messageGatewayService;
	}
	
	protected void unbindMessageGatewayService(MessageGatewayService service) {
		if (this.messageGatewayService == service) {
			this.messageGatewayService = null;
		}
	}

	protected void bindTaskManagementService(final TaskManagementService taskManagementService) {
		this.taskManagementService = taskManagementService;
	}
	
	protected void unbindTaskManagementService(final TaskManagementService service) {
		if (this.taskManagementService == service) {
			this.taskManagementService = null;
		}
	}

}
