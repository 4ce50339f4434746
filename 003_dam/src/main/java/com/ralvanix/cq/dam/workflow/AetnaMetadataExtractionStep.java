/*
 * Workflow process step that resolves the workflow payload to a JCR node through AetnaDamUtils and
 * asks the metadata management service to extract that asset's metadata. If the payload yields no
 * node, the step returns without doing anything and without error. It does not complete or route
 * the work item itself. The OSGi component runtime sets the service reference through the bind and
 * unbind methods.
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

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(
		label = "DAM Metadata Extraction Step",
		description = "Workflow step that extracts the metadata of the asset",
		metatype = false)
@Service
@Property(name = "process.label", value = "DAM Metadata Extraction Step")
public class AetnaMetadataExtractionStep implements WorkflowProcess {

	@Reference
	AetnaMetadataManagement aetnaMetadataManagement;

	@Override
	public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metadataMap)
			throws WorkflowException {

		// Getting original binary Node from DAM
		Node assetOriginalNode = AetnaDamUtils.getNodeFromWorkflowPayload(workItem, workflowSession);
		// Extracting the asset metadata through the metadata management service
		  if (assetOriginalNode != null) {
			  aetnaMetadataManagement.extractMetadata(assetOriginalNode);
		  }
	}

	protected void bindAetnaMetadataManagement(AetnaMetadataManagement aetnaMetadataManagement) {
		this.aetnaMetadataManagement = aetnaMetadataManagement;
	}

	/**
	 * Clears the reference only when the departing service is the bound one, so a late unbind of a
	 * replaced instance leaves the current one in place.
	 */
	protected void unbindAetnaMetadataManagement(AetnaMetadataManagement aetnaMetadataManagement) {
		if (this.aetnaMetadataManagement == aetnaMetadataManagement) {
			this.aetnaMetadataManagement = null;
		}
	}
}
