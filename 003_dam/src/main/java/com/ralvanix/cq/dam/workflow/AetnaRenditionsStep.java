package com.ralvanix.cq.dam.workflow;

import com.ralvanix.cq.dam.common.AetnaDamUtils;
import com.ralvanix.cq.dam.service.AetnaRenditionsManagement;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import javax.jcr.Node;

public class AetnaRenditionsStep implements WorkflowProcess {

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

	protected void unbindAetnaRenditionsManagement(AetnaRenditionsManagement aetnaRenditionsManagement) {
		if (this.aetnaRenditionsManagement == aetnaRenditionsManagement) {
			this.aetnaRenditionsManagement = null;
		}
	}
}
