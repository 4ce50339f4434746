/*
 * Workflow process step that resolves the workflow payload to a JCR node and runs three metadata
 * management calls on it: updating the rights-managed field, setting the modified date, and
 * marking the metadata status as modified. Each call gets the same node. If the payload yields no
 * node, none of them runs. The service reference comes from the OSGi component runtime through the
 * bind and unbind methods.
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
		label = "DAM Set Last Modified Date Step",
		description = "Workflow step that sets the modified date and the expiry of the asset",
		metatype = false)
@Service
@Property(name = "process.label", value = "DAM Set Last Modified Date Step")
public class AetnaSetLastModifiedDateStep implements WorkflowProcess {

    @Reference
    AetnaMetadataManagement aetnaMetadataManagement;

    @Override
    public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metadataMap) throws WorkflowException {

        // Getting the asset Node from the workflow payload
        Node assetMetadataNode = AetnaDamUtils.getNodeFromWorkflowPayload(workItem, workflowSession);
        // The modified marker is set last, after the rights and date changes, so any processing it
        // triggers sees the node with those updates already made.
        if (assetMetadataNode != null) {
        	// Mark the asset rights managed as required
        	aetnaMetadataManagement.manageRightsManagedField(assetMetadataNode);
            // Mark the asset modification date as required
            aetnaMetadataManagement.setModifiedDate(assetMetadataNode);
            // Mark the asset metadata status as modified to enable metadata processing
            aetnaMetadataManagement.markAssetMetadataAsModified(assetMetadataNode);
        }
    }

    protected void bindAetnaMetadataManagement(AetnaMetadataManagement aetnaMetadataManagement) {
    	this.aetnaMetadataManagement = aetnaMetadataManagement;
    }

    /**
     * Clears the reference only if it still holds the departing service, so an unbind of an older
     * instance after a rebind leaves the new one in place.
     */
    protected void unbindAetnaMetadataManagement(AetnaMetadataManagement aetnaMetadataManagement) {
    	if (this.aetnaMetadataManagement == aetnaMetadataManagement) {
    		this.aetnaMetadataManagement = null;
    	}
    }
}
