/*
 * Workflow process step that moves the payload node up to an ancestor and then, based on the
 * metadata management service's verdict, either terminates the whole workflow or completes the
 * current work item. A payload named metadata is moved up two levels and one named original up
 * three, while any other node is passed through unchanged. Repository failures become
 * WorkflowException. The service is bound by the OSGi component runtime.
 */
package com.ralvanix.cq.dam.workflow;

import com.ralvanix.cq.dam.common.AetnaDamUtils;
import com.ralvanix.cq.dam.service.AetnaMetadataManagement;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "DAM Metadata Processing Verification Step",
		description = "Workflow step that completes or terminates the workflow by the metadata state of the asset",
		metatype = false)
@Service
@Property(name = "process.label", value = "DAM Metadata Processing Verification Step")
public class AetnaMetadataProcessingVerificationStep  implements WorkflowProcess {

	private final static Logger LOG = LoggerFactory.getLogger(AetnaMetadataProcessingVerificationStep.class);

	@Reference
	AetnaMetadataManagement aetnaMetadataManagement;
 
	@Override 
	public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metadataMap)
			throws WorkflowException {

		final String METADATA_NODE_NAME = "metadata";
		final String ORIGINAL_NODE_NAME = "original";
		// Retrieving Jcr node from workflow payload by using the AetnaDamUtils utility class
		Node payloadNode = AetnaDamUtils.getNodeFromWorkflowPayload(workItem, workflowSession);
		// With no payload node the step neither completes nor terminates anything and simply
		// returns.
		if (payloadNode != null) {
			try {
				// Getting node name
				String nodeName = payloadNode.getName();
				// Example: a payload at /a/b/c/metadata becomes /a/b, and one at /a/b/c/d/original
				// also becomes /a/b.
				if (nodeName.equals(METADATA_NODE_NAME)){
					// Getting parent of parent node to pass to aemMetadataManagement bundle
					payloadNode = payloadNode.getParent().getParent();
				} else if (nodeName.equals(ORIGINAL_NODE_NAME)){
					// Getting parent of parent of parent node to pass to aemMetadataManagement bundle
					payloadNode = payloadNode.getParent().getParent().getParent();
				}
				// Ask the aemMetadataManagement bundle to verify metadata processing as required
				if (!aetnaMetadataManagement.verifyMetadataProcessing(payloadNode)) {
					System.out.println("terminating: " + workItem.getWorkflow().getId());
					// Terminating ends the whole workflow instance, not just this step.
					workflowSession.terminateWorkflow(workItem.getWorkflow());
				} else {
					// Completes the item along the first route returned by getRoutes, so this
					// relies on that list having at least one entry.
					workflowSession.complete(workItem, workflowSession.getRoutes(workItem).get(0));
				}
			} catch (RepositoryException e) {			
				// The error is logged and then rethrown as WorkflowException so the workflow
				// engine records the step as failed.
				LOG.error(e.getMessage(), e);
				throw new WorkflowException(e.getMessage(), e);
			}
		}
	}

	protected void bindAetnaMetadataManagement(AetnaMetadataManagement aetnaMetadataManagement) {
		this.aetnaMetadataManagement = aetnaMetadataManagement;
	}

	/**
	 * Nulls the reference only if the service being unbound is the one currently held, so an
	 * outdated unbind does not remove a newer binding.
	 */
	protected void unbindAetnaMetadataManagement(AetnaMetadataManagement aetnaMetadataManagement) {
		if (this.aetnaMetadataManagement == aetnaMetadataManagement) {
			this.aetnaMetadataManagement = null;
		}
	}
}
