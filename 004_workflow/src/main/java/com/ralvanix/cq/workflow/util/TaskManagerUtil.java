package com.ralvanix.cq.workflow.util;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskAction;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.ralvanix.cq.workflow.dataaccess.QueryExecutor;
import com.ralvanix.cq.workflow.domain.AetnaTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build project tasks and their sub tasks through the TaskManager, and that
 * edit the stored task nodes under TASK_MANAGEMENT_PATH directly through JCR.
 */
public class TaskManagerUtil {
	private static final Logger LOG = LoggerFactory.getLogger(TaskManagerUtil.class);
	// Text strings for task event action names within task/project nodes.
	public static final String EVENT_APPROVE_REQUEST = "Request Approved";
	/**
	 * These strings are passed unchanged to newTaskAction, so the exact text, including the
	 * parentheses, becomes the action name on each new sub task.
	 */
	public static final String EVENT_DENY_REQUEST = "Request Denied (don't send email notification)";
	public static final String EVENT_DENY_EMAIL_REQUEST = "Request Denied";
	public static final String EVENT_RUN_WORKFLOW_NOW = "Run Workflow Now (Content Path REQUIRED)";
	public static final String EVENT_RUN_WORKFLOW_LATER = "Run Workflow Later";
	private static final String NEW_LINE = "\n";
	/**
	 * This value represents the base path of where all of the task management
	 * components are located.
	 */
	public static final String TASK_MANAGEMENT_PATH = "/etc/taskmanagement/tasks";
	private static final String PROP_STATUS = "status";
	private static final String PROP_COMMENT = "comment";
	private static final String PROP_COMPLETED_BY = "completedBy";
	private static final String PROP_END_TIME = "endTime";
	private static final String PROP_NAME_HIERARCHY = "nameHierarchy";
	public static final String PROP_PARENT_TASK_ID = "parentTaskId";
	private static final String PROP_VALUE_ACTIVE = "ACTIVE";
	/**
	 * getTaskDescriptionFromInfo writes both headers and doesTaskContainValidDescription looks for
	 * them, so changing either one changes which descriptions pass that check.
	 */
	private static final String PROJECT_HEADER = "Project: ";
	private static final String DESCRIPTION_HEADER = "Description: ";
	/**
	 * This method is responsible for taking the data from the Create Task form
	 * and persisting this information to a new TaskManager Task structure under
	 * the taskmanagement nodes. In addition, this method is persisting any
	 * associated files with the request to the DAM.
	 * 
	 * @param resourceResolver Resource resolver needed to get access directly
	 *                         to the location where these nodes will reside.
	 * @param taskManager......Task manager used to create the task.
	 * @param aetnaTask........These are information from the form.
	 * @throws TaskManagerException 
	 * @throws IOException 
	 * @throws RepositoryException 
	 * 
	 */
	public static Task createTaskProject(ResourceResolver resourceResolver, TaskManager taskManager, AetnaTask aetnaTask) throws TaskManagerException, RepositoryException, IOException{

		// This session is used here only for the DAM writes; the task itself is stored through the
		// task manager.
		Session session = resourceResolver.adaptTo(Session.class);

		// Creating a Task Entity
		Task task = taskManager.getTaskManagerFactory().newTask("project");
		// The next ID is the project_id of the most recently started project plus one. For
		// example, latest 41 gives 42, and no projects gives 1.
		Long newID = getLatestProjectTask(resourceResolver)+1l;
		
		// The project name gets an ID prefix and is cleaned up, for example:
		// 1 Project testing one (etc to get rid of invalid characters)
		String projectName = aetnaTask.getRequestProjectName();
		// Cleanup runs on the raw name before the ID prefix is added. For example, "Spring sale:
		// home page!" becomes "Spring sale home page", then "42 Spring sale home page".
		String projectNameCleaned = cleanupProjectTaskName(projectName);
		projectNameCleaned = newID.toString()+" "+projectNameCleaned;
		task.setProperty("project_id", newID);
		
		
		task.setName(projectNameCleaned);
		// This keeps the uncleaned text, so it can differ from the task name, for example "42
		// Spring sale: home page!".
		task.setProperty("request_project_name", newID+" "+projectName);
		task.setDescription(aetnaTask.getRequestDescription());
		task.setProperty("request_description", aetnaTask.getRequestDescription());
		task.setCurrentAssignee("adc-task-admin");
		task.setProperty("taskPriority", "Medium");

		// Requestor Information Section
		task.setProperty("requestor_name", aetnaTask.getRequestorName());
		task.setProperty("requestor_email", aetnaTask.getRequestorEmail());
		task.setProperty("requestor_phone", aetnaTask.getRequestorPhone());
		task.setProperty("requestor_department", aetnaTask.getRequestorDepartment());
		task.setProperty("requestor_backup_name", aetnaTask.getRequestorBackupName());
		task.setProperty("requestor_backup_phone", aetnaTask.getRequestorBackupPhone());

		// Request General Section
		task.setProperty("request_impacted", aetnaTask.getRequestImpactedString());
		task.setProperty("request_impacted_other", aetnaTask.getRequestImpactedOther());
		task.setProperty("request_audience", aetnaTask.getRequestAudience());
		task.setProperty("request_multimedia", aetnaTask.getRequestMultimediaString());
		task.setProperty("request_new_content", aetnaTask.getRequestNewContentString());
		task.setProperty("request_new_content_why", aetnaTask.getRequestNewContentWhy());
		task.setProperty("request_new_content_elsewhere", aetnaTask.getRequestNewContentElsewhere());
		task.setProperty("request_new_content_communications", aetnaTask.getRequestNewContentCommunications());
		task.setProperty("request_other_request", aetnaTask.getRequestOtherRequestString());
		task.setProperty("request_other_request_other", aetnaTask.getRequestOtherRequestOther());

		// Request Dates Section; the task due date is the request start date
		task.setProperty("request_start_date", aetnaTask.getRequestStartDate().toString());
		task.setProperty("request_expiration_date", aetnaTask.getRequestExpirationDate().toString());
		// Sub tasks copy taskDueDate from the project, so they share this value.
		task.setProperty("taskDueDate", aetnaTask.getRequestStartDateTZFormat());

		// Priority / Cause Legal Section
		task.setProperty("request_priority_cause", aetnaTask.getRequestPriorityCauseString());
		task.setProperty("request_priority_cause_legal_explanation", aetnaTask.getRequestPriorityCauseLegalExplanation());
		task.setProperty("approval_legal", aetnaTask.getApprovalLegalString());

		// Approvals Section
		task.setProperty("approval_qq_name", aetnaTask.getApprovalQqName());
		task.setProperty("approval_legal_name", aetnaTask.getApprovalLegalName());
		task.setProperty("approval_compliance_name", aetnaTask.getApprovalComplianceName());
		
		task.setProperty("request_comments", aetnaTask.getRequestComments());
		task.setProperty("createdBy", aetnaTask.getCreatedBy());
	
		// Store uploaded files in the DAM and reference them on the task.
		if (aetnaTask.getRequestFileList().size() > 0) {
			// Properties are numbered from 1 in list order (request_file1, request_file2, ...).
			// getTaskDescriptionFromInfo expects numbering to start at 1.
			int index = 1;
			for (RequestParameter currentParameter : aetnaTask.getRequestFileList()) {
				// The DAM writes happen before createTask is called, and they use the cleaned,
				// ID-prefixed name.
				String filePath = DAMUtil.writeFileToDam(currentParameter, session, projectNameCleaned);
				task.setProperty("request_file" + index, filePath);
				LOG.error("Filepath" + index + ": " + filePath);
				index++;
			}
		}
		// The properties set above are stored only by this call. Sub task methods use the returned
		// task's ID as their parent.
		return taskManager.createTask(task);
	}
	
	/**
	 * Creates the review sub task with three actions (approve, deny silently, deny with email),
	 * the project's due date, and the project description appended to fixed instructions.
	 */
	public static Task createSubTaskReviewRequest(TaskManager taskManager, Task taskProject) throws TaskManagerException
	{
		String projectDescription = getTaskDescriptionFromProject(taskProject);
		Task task = taskManager.getTaskManagerFactory().newTask("projectsubtask");
		task.setName("Review Request");
		task.setDescription("Please review the project description. Use the action to 'approve/deny' the request when completing this task.  Provide reasons for denying the request in the comments field when completing the task. \n\n"+projectDescription);
		task.setCurrentAssignee("adc-task-unassigned");
		task.setProperty("taskDueDate", taskProject.getProperty("taskDueDate"));
		task.setProperty("taskPriority", "Medium");
		task.setProperty("actionNamesUpdated", true);
		
		TaskAction taskActionApprove = taskManager.getTaskManagerFactory().newTaskAction(EVENT_APPROVE_REQUEST);
		TaskAction taskActionDeny = taskManager.getTaskManagerFactory().newTaskAction(EVENT_DENY_REQUEST);
		TaskAction taskActionDenyandEmail = taskManager.getTaskManagerFactory().newTaskAction(EVENT_DENY_EMAIL_REQUEST);
		
		
		List <TaskAction> aListOfActions = new ArrayList<TaskAction>();
		aListOfActions.add(taskActionApprove);
		aListOfActions.add(taskActionDeny);
		aListOfActions.add(taskActionDenyandEmail);
	
		task.setActions(aListOfActions);
		// Passing the project ID makes this a child of the project.
		return taskManager.createTask(taskProject.getId(), task);

	}
	
	
	/**
	 * Creates one plain sub task per checked value in three comma-separated fields. The task name
	 * comes from getDetailDescriptionCheckbox, so every value needs an entry there because
	 * cleanupProjectTaskName is called on it.
	 */
	public static void createOtherSubTasks(TaskManager taskManager, Task taskProject, AetnaTask aetnaTask) throws TaskManagerException
	{
		String taskName;
		// Built once and shared by every sub task created here.
		String taskDescription = getTaskDescriptionFromProject(taskProject);
		
		if(!StringUtils.isEmpty(aetnaTask.getRequestMultimediaString())){
			// split(",") keeps surrounding spaces, so map keys must match exactly. A repeated
			// value creates a second sub task.
			String [] checked= aetnaTask.getRequestMultimediaString().split(",");
			for(String value:checked){
				taskName=aetnaTask.getDetailDescriptionCheckbox().get(value);
				createSubTaskRequest(taskManager, taskProject,taskName,taskDescription);
			}
		}
		if(!StringUtils.isEmpty(aetnaTask.getRequestNewContentString())){
			String [] checked= aetnaTask.getRequestNewContentString().split(",");
			for(String value:checked){
				taskName=aetnaTask.getDetailDescriptionCheckbox().get(value);
				createSubTaskRequest(taskManager, taskProject,taskName,taskDescription);
			}
		}
		if(!StringUtils.isEmpty(aetnaTask.getRequestOtherRequestString())){
			String [] checked= aetnaTask.getRequestOtherRequestString().split(",");
			for(String value:checked){
				taskName=aetnaTask.getDetailDescriptionCheckbox().get(value);
				createSubTaskRequest(taskManager, taskProject,taskName,taskDescription);
			}
		}
	}
	/**
	 * Creates a sub task without actions. The name is cleaned, so taskName must not be null.
	 */
	public static Task createSubTaskRequest(TaskManager taskManager, Task taskProject,String taskName,String taskDescription) throws TaskManagerException
	{
		Task task = taskManager.getTaskManagerFactory().newTask("projectsubtask");
		task.setName(cleanupProjectTaskName(taskName));
		task.setDescription(taskDescription);
		task.setCurrentAssignee("adc-task-unassigned");

		return taskManager.createTask(taskProject.getId(), task);
	}

	/**
	 * Offers run-now and run-later actions. The name is used as given, not cleaned.
	 */
	public static Task createSubTaskRequestWorkflow(TaskManager taskManager, Task taskProject,String taskName) throws TaskManagerException
	{
		String taskDescription = getTaskDescriptionFromProject(taskProject);
		Task task = taskManager.getTaskManagerFactory().newTask("projectsubtask");
		task.setName(taskName);
		task.setDescription(taskDescription);
		task.setCurrentAssignee("adc-task-unassigned");
	
		TaskAction taskActionNow = taskManager.getTaskManagerFactory().newTaskAction(EVENT_RUN_WORKFLOW_NOW);
		TaskAction taskActionLater = taskManager.getTaskManagerFactory().newTaskAction(EVENT_RUN_WORKFLOW_LATER);

		List <TaskAction> aListOfActions = new ArrayList<TaskAction>();
		aListOfActions.add(taskActionNow);
		aListOfActions.add(taskActionLater);

		task.setActions(aListOfActions);
		
		return taskManager.createTask(taskProject.getId(), task);
	}
	
	/**
	 * Once a project has completed. This method will persist the data to its
	 * sub tasks so when viewing subtasks it shows who completed it.
	 * 
	 * @param subTaskNode
	 *            -- This value should be the sub task that has been completed.
	 * @param session
	 *            -- This should be an admin session.
	 */
	public static void completeProject(Node subTaskNode, Session session) {
		// Copies the completing sub task's completedBy and endTime onto the project and its other
		// children, and marks all of them COMPLETE. Both properties must exist; otherwise
		// getProperty throws, save is never reached, and the exception is only logged.
		try {
			Node taskProject = subTaskNode.getParent();
			taskProject.setProperty("completedBy", subTaskNode.getProperty("completedBy").getString());
			taskProject.setProperty("endTime", subTaskNode.getProperty("endTime").getDate());
			taskProject.setProperty("status", "COMPLETE");
			// Set each sub task to the same value as parent.
			NodeIterator nodeIterator = taskProject.getNodes();
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				if (node != subTaskNode) {
					node.setProperty("completedBy", subTaskNode.getProperty("completedBy").getString());
					node.setProperty("endTime", subTaskNode.getProperty("endTime").getDate());
					node.setProperty("status", "COMPLETE");
				}
			}

			// One save covers the parent and all children.
			session.save();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Returns the project ID of the latest project task created
	 * 
	 * @param resourceResolver
	 *            - Resource resolver.
	 * @return project ID of the task project with the latest start time, or 0.
	 */
	public static Long getLatestProjectTask(ResourceResolver resourceResolver) {
		// Chooses the project with the latest startTime, not the largest project_id.
		QueryExecutor queryExecutor = new QueryExecutor();
		List <String> projectsPaths = queryExecutor.getTaskManagementProjects(resourceResolver);
		long projectId = 0;

		if (projectsPaths != null && projectsPaths.size() > 0) {
			// Starting from the epoch, only start times after 1970 count. after() is strict, so on
			// a tie the first project seen is kept.
			Date actualProjectStartDate = new Date(0);
			Date tempProjectStartDate = null;
			try {
				for (String projectPath : projectsPaths) {
					// Any exception, such as a path that doesn't resolve, ends the whole scan. The
					// ID found so far is then returned.
					Resource actualProjectResource = resourceResolver.getResource(
							projectPath);
					Node actualProjectNode = actualProjectResource.adaptTo(Node.class);
					
					if (actualProjectNode.hasProperty("project_id") && 
							actualProjectNode.hasProperty("startTime")) {
						tempProjectStartDate = actualProjectNode.getProperty("startTime").getDate().getTime();
						
						if (tempProjectStartDate.after(actualProjectStartDate)) {
							actualProjectStartDate = tempProjectStartDate;
							projectId = actualProjectNode.getProperty("project_id").getLong();
						}
					}
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		
		// Returns 0 when there are no projects or none has both project_id and startTime.
		return projectId;
	}

	/**
	 * Validates whether a task's description field contains valid data in order
	 * to display a project and/or description.
	 * 
	 * @param task
	 *            -- the task object
	 * @return true: valid data exists; false: description data is invalid
	 */
	public static boolean doesTaskContainValidDescription(Task task) {
		// The description must be non-null. Both headers may appear anywhere, and any text built
		// by getTaskDescriptionFromInfo passes.
		String taskDescription = task.getDescription();

		return (taskDescription.contains(PROJECT_HEADER) && taskDescription.contains(DESCRIPTION_HEADER));
	}
	
	/**
	 * This method returns a nice formatted CQ5 description to be used as a base
	 * of all sub tasks.
	 * 
	 * @param taskProject
	 *            -- project task
	 * @return
	 */
	public static String getTaskDescriptionFromProject(Task taskProject) {
		return getTaskDescriptionFromInfo(taskProject.getName(), taskProject.getDescription(),taskProject);
	}
	
	/**
	 * This method returns a nicely formatted CQ5 task description, specifically using
	 * information from both the project and task to form the description value.
	 * 
	 * @param taskProject -- project task
	 * @param newTask -- workflow task
	 * @return
	 */
	public static String getTaskDescriptionFromProjectAndTask(Task taskProject,Task newTask) {
		// Layout: "<task description>\n\n------------------------------\nProject: 42
		// X\n\nDescription: ...\n\n" followed by any attachments. newTask's description must be
		// non-null.
		final String PROJECT_TASK_DIVISION = "------------------------------";
		String projectDescription = getTaskDescriptionFromInfo(taskProject.getName(), taskProject.getDescription(),taskProject);
		StringBuilder finalDescription = new StringBuilder(newTask.getDescription());
		finalDescription.append(NEW_LINE);
		finalDescription.append(NEW_LINE);
		
		finalDescription.append(PROJECT_TASK_DIVISION);
		finalDescription.append(NEW_LINE);
		finalDescription.append(projectDescription);
		return finalDescription.toString();
	}
	
	/**
	 * Create a description using the information passed
	 * @param projectName -- the name of a CQ5 project
	 * @param projectDescription  -- the description of a CQ5 task
	 * @param taskProject -- project task holding the attachment properties
	 * @return
	 */
	private static String getTaskDescriptionFromInfo(String projectName,String projectDescription,Task taskProject) {
		// Output example: "Project: 42 Spring sale\n\nDescription: Update banner\n\nAttachments:
		// \n<path1>\n<path2>\n".
		final String ATTACHMENTS_HEADER = "Attachments: ";
		
		StringBuilder taskDescriptionBuilder = new StringBuilder();
		taskDescriptionBuilder.append(PROJECT_HEADER);
		taskDescriptionBuilder.append(projectName);
		taskDescriptionBuilder.append(NEW_LINE);
		taskDescriptionBuilder.append(NEW_LINE);
		
		taskDescriptionBuilder.append(DESCRIPTION_HEADER);
		taskDescriptionBuilder.append(projectDescription);
		taskDescriptionBuilder.append(NEW_LINE);
		taskDescriptionBuilder.append(NEW_LINE);
	
		// Attachments are listed only when request_file1 exists. The loop checks request_file1
		// through request_file29 and skips gaps.
		if (taskProject.getProperty("request_file1")!=null){
			taskDescriptionBuilder.append(ATTACHMENTS_HEADER);
			taskDescriptionBuilder.append(NEW_LINE);
			
			for (int i = 1; i < AetnaTask.MAX_FILES_REQUEST; i++) {
				getAttachmentProperty(taskProject.getProperty("request_file"+i),taskDescriptionBuilder);
			}
		}

		return taskDescriptionBuilder.toString();
	}

	/**
	 * For the specific source property sets the target builder to contain the attachment path(s)
	 * @param property -- The source object property
	 * @param taskDescriptionBuilder -- The target Task Description builder 
	 */
	private static void getAttachmentProperty(Object property, StringBuilder taskDescriptionBuilder) {
		
		if (property != null) {
			// Attachment properties must be strings; createTaskProject stores the path strings.
			taskDescriptionBuilder.append((String)property);
			taskDescriptionBuilder.append(NEW_LINE);
		}
		
	}

	/**
	 * Make project and sub tasks active again.
	 * 
	 * @param resourceResolver
	 *            -- Needed to get task manager and other resources.
	 * @param taskName
	 *            --
	 * @return
	 */
	public static boolean reopenTask(ResourceResolver resourceResolver, String taskName, String comment) {
		// taskName is the project's path relative to TASK_MANAGEMENT_PATH. Sub tasks are reset
		// without saving, and the project reset then saves everything at once. If any sub task
		// fails, false is returned before this method saves.
		try {
			TaskManager taskManager = resourceResolver.adaptTo(TaskManager.class);
			Task task = taskManager.getTask(taskName, true);
			boolean actualTaskOperationResult = false;
		
			// Without sub tasks, only the project node is reset.
			if (task.hasSubTasks()) {
				List<Task> subtasks = task.getSubTasks();
				
				for (Task actualTask : subtasks) {
					actualTaskOperationResult = setTaskStatusToActive(resourceResolver,
							(taskName + "/" + actualTask.getName()), comment, false);
					
					if (!actualTaskOperationResult) {
						return false;
					}
				}
				
				actualTaskOperationResult = setTaskStatusToActive(resourceResolver, taskName, comment, true);
			} else {
				actualTaskOperationResult = setTaskStatusToActive(resourceResolver, taskName, comment, true);
			}
			
			return actualTaskOperationResult;
		} catch (final TaskManagerException e) {
			LOG.error(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Sets the task status to active, resets the comment, and optionally saves the node.
	 * 
	 * @param actualTaskPath - String
	 * @param resourceResolver
	 * @param comment
	 * @param saveChanges - whether to save the session
	 * @return boolean
	 */
	private static boolean setTaskStatusToActive(ResourceResolver resourceResolver, String actualTaskPath, String comment, boolean saveChanges) {
		// The path is relative, for example "proj/sub" becomes
		// "/etc/taskmanagement/tasks/proj/sub". A path that does not resolve returns false.
		Resource taskResource = resourceResolver.getResource(TASK_MANAGEMENT_PATH + "/" + actualTaskPath);
		
		if (taskResource != null) {
			Node actualTaskNode = taskResource.adaptTo(Node.class);
		
			try {
				actualTaskNode.setProperty(PROP_STATUS, PROP_VALUE_ACTIVE);
				actualTaskNode.setProperty(PROP_COMMENT, comment);
				
				// Removing the completion markers makes the task appear unfinished. In JCR, a null
				// comment removes the comment property.
				if (actualTaskNode.hasProperty(PROP_COMPLETED_BY)) {
					actualTaskNode.getProperty(PROP_COMPLETED_BY).remove();
				}
				if (actualTaskNode.hasProperty(PROP_END_TIME)) {
					actualTaskNode.getProperty(PROP_END_TIME).remove();
				}		
				
				// When false, the changes stay pending until a later save on the same session;
				// reopenTask relies on this.
				if (saveChanges) {
					actualTaskNode.getSession().save();
				}
			
				return true;	
			} catch (final Exception e) {		
				LOG.error(e.getMessage());
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * This method takes the original task project name and new project name
	 * and path to rename the project task and move its jcr node structure to
	 * the new location under the new name.
	 * 
	 * @param resourceResolver
	 *            -- black box. Where most data acquired.
	 * @param projectName
	 *            -- original jcr name parent to all nodes in the hierarchy.
	 * @param newProjectPath
	 *            -- path the project is moved under.
	 * @param newProjectName
	 *            -- new name of the project.
	 * @return -- boolean to make the caller of this method understand
	 *         successful behavior or not.
	 */
	public static boolean moveRenameProject(ResourceResolver resourceResolver, String projectName, String newProjectPath, String newProjectName) {
		TaskManager taskManager = resourceResolver.adaptTo(TaskManager.class);
		
		try {
			Task project = taskManager.getTask(projectName, true);
			
			// Only uncompleted projects are renamed through the task manager. Completed ones are
			// still moved and get request_project_name updated.
			if (project.getCompletedBy() == null) {
				project.setName(newProjectName);
				taskManager.saveTask(project);
			}	
			
			// Returns false when the node move fails, as well as on a TaskManagerException.
			return moveRenameProjectNode(resourceResolver, projectName, newProjectPath, newProjectName);
		} catch (TaskManagerException e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Move and rename the project node and update the hierarchy properties of
	 * the project and its tasks.
	 * 
	 * @param resourceResolver - ResourceResolver
	 * @param oldProjectPath - String
	 * @param newProjectPath - String
	 * @param newProjectName - String
	 * @return false if the move failed, true otherwise
	 */
	private static boolean moveRenameProjectNode(ResourceResolver resourceResolver, String oldProjectPath, String newProjectPath, String newProjectName) {	
		// Makes no changes and returns true when either the project or the target path does not
		// resolve. Returns false only when the JCR edits throw.
		Resource projectResource = resourceResolver.getResource(TASK_MANAGEMENT_PATH + "/" + oldProjectPath);
		
		if (projectResource != null) {
			Session session = resourceResolver.adaptTo(Session.class);
			Node projectNode = projectResource.adaptTo(Node.class);
			String newProjectNameCleanedUp = cleanupProjectTaskName(newProjectName);
			Resource newProjectPathResource = resourceResolver.getResource(newProjectPath);
			
			if (newProjectPathResource != null) {
				final String NODE_TYPE_TASK = "granite:Task";
				Node newProjectPathNode = newProjectPathResource.adaptTo(Node.class);
				String projectHierarchyName = null;
				String projectParentTaskId = null;
				
				try {
					// The move target uses the cleaned name, while nameHierarchy uses the raw one.
					// Code below reads projectNode's parent and name after the move, so they
					// reflect the new location.
					projectNode.setProperty("request_project_name", newProjectName);

					// Move task project to its new location/name.
					session.move(projectNode.getPath(), newProjectPath + "/" + newProjectNameCleanedUp);
					
					// Set task shell node properties if "moved" node is a task;
					// otherwise, set "nameHierarchy" and delete any "parentTaskId" if present.
					if (newProjectPathNode.isNodeType(NODE_TYPE_TASK)) {
						String newProjectPathNodeName = newProjectPathNode.getName();
						
						// For example, with target /etc/taskmanagement/tasks/folder/P1 and name
						// "Site: Fix", nameHierarchy is "P1/Site: Fix" and parentTaskId is
						// "folder/P1". Children get "folder/P1/Site Fix".
						projectHierarchyName = newProjectPathNode.getName() + "/" + newProjectName;
						projectParentTaskId = newProjectPathNode.getParent().getName() + "/" + newProjectPathNodeName;
						setProjectTaskNodeHierarchyProperties(projectNode, projectHierarchyName, projectParentTaskId);
						projectParentTaskId += "/" + newProjectNameCleanedUp;
					} else {
						// Here the project is top level, so its parentTaskId is removed. Children
						// get "<parent name>/<cleaned name>", for example "tasks/Site Fix".
						projectHierarchyName = newProjectName;
						projectParentTaskId = projectNode.getParent().getName() + "/" + projectNode.getName();
						projectNode.setProperty(PROP_NAME_HIERARCHY, projectHierarchyName);
						
						if (projectNode.hasProperty(PROP_PARENT_TASK_ID)) {
							projectNode.getProperty(PROP_PARENT_TASK_ID).remove();
						}

					}
					
					// Update project task nodes with new "nameHierarchy" and "parentTaskId" values.		
					projectHierarchyName += "/";
					
					// Only direct children are updated; deeper descendants keep their old values.
					NodeIterator taskIterator = projectNode.getNodes();
					while (taskIterator.hasNext()) {
						Node actualTask = taskIterator.nextNode();

						setProjectTaskNodeHierarchyProperties(actualTask, (projectHierarchyName + actualTask.getName()), projectParentTaskId);
					}
					
					// A single save applies the move and all property changes together.
					session.save();
				} catch (final Exception e) {
					LOG.error(e.getMessage(), e);
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * For a given project task node sets the Hierarchy and Parent Task ID properties.
	 * @param projectTaskNode -- The Project task node
	 * @param hierarchyValue -- The Hierarchy String value
	 * @param parentTaskIdValue -- The Parent Task ID String Value
	 * @throws Exception -- Repository Exception
	 */
	private static void setProjectTaskNodeHierarchyProperties(Node projectTaskNode, String hierarchyValue, String parentTaskIdValue) throws Exception {
		projectTaskNode.setProperty(TaskManagerUtil.PROP_NAME_HIERARCHY, hierarchyValue);
		projectTaskNode.setProperty(TaskManagerUtil.PROP_PARENT_TASK_ID, parentTaskIdValue);
	}
	
	/**
	 * @return the projectName -replace forward slash with - and remove all characters other then alphanumeric, period and space
	 */
	private static String cleanupProjectTaskName(String projectTaskName) {
		// Only the ends are trimmed. For example, "Q&A / Launch 2.0" gives "QA  Launch 2.0". The
		// input must be non-null, and the result can be empty, for example from "!!!".
		return projectTaskName.replaceAll("/", "-").replaceAll("[^A-Za-z0-9 .]", "").trim();
	}
	
	
}
