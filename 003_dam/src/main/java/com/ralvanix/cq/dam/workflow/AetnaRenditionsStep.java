/*
 * Workflow process step that resolves the workflow payload to a JCR node through AetnaDamUtils and
 * asks the renditions management service to generate that asset's default renditions. If the
 * payload yields no node, the step returns without doing anything. Unlike the servlet path, no
 * crop or rescale configuration is given here, and the service's result is not checked. The
 * service reference is managed by the OSGi component runtime.
 */
package com.ralvanix.cq.dam.workflow;

import com.ralvanix.cq.dam.common.AetnaDamUtils;
import com.ralvanix.cq.dam.service.AetnaRenditionsManagement;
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
		label = "DAM Renditions Step",
		description = "Workflow step that creates the default set of renditions of the asset",
		metatype = false)
@Service
@Property(name = "process.label", value = "DAM Renditions Step")
public class AetnaRenditionsStep implements WorkflowProcess {

	@Reference
	private AetnaRenditionsManagement aetnaRenditionsManagement;

	@Override
	public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metadataMap)
			throws WorkflowException {

		// Getting original binary Node from DAM
		Node assetOriginalNode = AetnaDamUtils.getNodeFromWorkflowPayload(workItem, workflowSession);
		// Generating the asset renditions through the renditions management service
		  if (assetOriginalNode != null) {
		  	  aetnaRenditionsManagement.generateAssetRenditions(assetOriginalNode);
		  }
	}

	protected void bindAetnaRenditionsManagement(AetnaRenditionsManagement aetnaRenditionsManagement) {
		this.aetnaRenditionsManagement = aetnaRenditionsManagement;
	}

	/**
	 * Clears the field only when the departing service is the bound one, so unbinding a replaced
	 * instance leaves the current reference intact.
	 */
	protected void unbindAetnaRenditionsManagement(AetnaRenditionsManagement aetnaRenditionsManagement) {
		if (this.aetnaRenditionsManagement == aetnaRenditionsManagement) {
			this.aetnaRenditionsManagement = null;
		}
	}
}
