/*
 * Starts CQ workflows on behalf of the task manager. Both methods get a workflow session from the
 * given service and admin session, resolve a model by its "/jcr:content/model" path, and start it
 * with a JCR_PATH payload. runTaskManagerWorkflow takes the payload from a sub task's contentPath
 * property, takes metadata from the parent project node, and afterwards writes the project creator
 * onto the new instance node. runWorkflow takes the model and content path directly from its
 * caller. Both methods catch any Exception and only log it, so callers are never told that a start
 * failed.
 */
package com.ralvanix.cq.workflow.util;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowUtil {
	
	private static final String WORKFLOW_MODEL_PATH_SUFFIX = "/jcr:content/model";
	/**
	 * Fixed model used only by runTaskManagerWorkflow; runWorkflow builds its model path from its
	 * argument instead.
	 */
	static final String WORKFLOW_MODEL_PATH = "/etc/workflow/models/aetna-com-publish-workflow0"+WORKFLOW_MODEL_PATH_SUFFIX;
	static final String NODE_PROPERTY_CONTENTPATH="contentPath";
	static final String WORKFLOW_PROPERTY_JCR_PATH="JCR_PATH";
	private static final Logger LOG = LoggerFactory.getLogger(WorkflowUtil.class);
	
	/**
	 * Run the publish workflow when a content path is entered in the 
	 * subtask of a project in the Task Manager
	 * 
	 * @param subTaskNode - Node
	 * @param adminSession - Session
	 * @param workflowService - WorkflowService
	 */
	public static void runTaskManagerWorkflow(Node subTaskNode,Session adminSession,WorkflowService workflowService){
		try {
			LOG.info("Trying to start workflow");
			WorkflowSession wfSession = workflowService.getWorkflowSession(adminSession);
			final WorkflowModel wfModel = wfSession.getModel(WORKFLOW_MODEL_PATH);
			
			// Without a contentPath property on the sub task, no workflow starts and the call only
			// logs an error.
			if (subTaskNode.hasProperty(NODE_PROPERTY_CONTENTPATH)) {
				String contentPath = subTaskNode.getProperty(NODE_PROPERTY_CONTENTPATH).getString();
				final WorkflowData wfData = wfSession.newWorkflowData(WORKFLOW_PROPERTY_JCR_PATH,contentPath);
				Node projectTask = subTaskNode.getParent();
				Map <String, Object> metaData = new HashMap<String, Object>();
				// The project must have all four properties plus createdBy, all read before the
				// workflow starts.
				String initiator = projectTask.getProperty("createdBy").getString();
				metaData.put("request_project_name", projectTask.getProperty("request_project_name").getString());
				metaData.put("requestor_name", projectTask.getProperty("requestor_name").getString());
				metaData.put("request_description", projectTask.getProperty("request_description").getString());
				metaData.put("request_comments", projectTask.getProperty("request_comments").getString());
				
				Workflow workflow = wfSession.startWorkflow(wfModel, wfData, metaData);
				LOG.info("Workflow ID"+workflow.getId());
				// The workflow id is used as the repository path of the instance node, and
				// initiator is written there after the start and then saved.
				Node node = adminSession.getNode(workflow.getId());
				node.setProperty("initiator", initiator);
				adminSession.save();
				LOG.info("Workflow started");
			} else {
				LOG.error("ContentPath Property is empty, Workflow not started");
			}
			
		} catch(Exception e){
			LOG.error(e.getMessage());
		}
	}
	/**
	 * Runs a specified workflow for the specified Content Path.
	 * 
	 * @param workflowModelPath - String
	 * @param contentPath - String
	 * @param adminSession - Session
	 * @param workflowService - WorkflowService
	 */
	public static void runWorkflow(String workflowModelPath,String contentPath,Session adminSession,WorkflowService workflowService){
		// The suffix is added only when it is missing, so "/etc/workflow/models/x" and
		// "/etc/workflow/models/x/jcr:content/model" resolve to the same model; a null path throws
		// here, outside the try block.
		if (!workflowModelPath.endsWith(WORKFLOW_MODEL_PATH_SUFFIX)) {
			workflowModelPath += WORKFLOW_MODEL_PATH_SUFFIX;
		}
		
		try {
			LOG.debug("Trying to start workflow");
			WorkflowSession wfSession = workflowService.getWorkflowSession(adminSession);
			final WorkflowModel wfModel = wfSession.getModel(workflowModelPath);
			
			// If the model is not found, nothing starts and only a debug message is logged.
			if (wfModel!=null) {
				final WorkflowData wfData = wfSession.newWorkflowData(WORKFLOW_PROPERTY_JCR_PATH,contentPath);
				Workflow workflow = wfSession.startWorkflow(wfModel, wfData);
				LOG.info("Workflow ID requested for execution: " + workflow.getId());
				LOG.debug("Workflow started");
			} else {
				LOG.debug("Workflow model not found");
			}
			
		} catch(Exception e){
			LOG.error(e.getMessage());
		}
	}
}
