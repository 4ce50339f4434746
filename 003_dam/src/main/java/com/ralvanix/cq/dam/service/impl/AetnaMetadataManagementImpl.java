/*
 * Checks whether an asset node may go through metadata processing and writes derived metadata onto
 * its metadata node, passing the property work to AetnaDamMetadataManagement.
 * verifyMetadataProcessing adds the versionable mixin to a node that lacks it and lets it through.
 * Otherwise it lets the node through only when the node is checked out and its jcr:content child
 * has no modification flag, and it removes that flag while checking. markAssetMetadataAsModified
 * sets the flag on the parent of the node it receives. Each update method finds the metadata node,
 * sets properties and commits once, and every public method logs and swallows its exceptions.
 */
package com.ralvanix.cq.dam.service.impl;

import com.ralvanix.cq.dam.businesslogic.AetnaDamMetadataManagement;
import com.ralvanix.cq.dam.service.AetnaMetadataManagement;
import com.day.cq.commons.jcr.JcrConstants;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.VersionManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "DAM Metadata Management Service",
		description = "Service that implements functionality for managing the metadata of DAM assets",
		metatype = false)
@Service
public class AetnaMetadataManagementImpl implements AetnaMetadataManagement {

	private static final Logger LOG = LoggerFactory.getLogger(AetnaMetadataManagementImpl.class);
	/**
	 * Created in the constructor rather than injected, so each instance has its own helper and the
	 * field is never null.
	 */
	private AetnaDamMetadataManagement aetnaDamMetadataManagement;
	
	public AetnaMetadataManagementImpl() {
		this.aetnaDamMetadataManagement = new AetnaDamMetadataManagement();
	}

	@Override
	public boolean verifyMetadataProcessing(Node assetNode) {
		try {
			boolean canBeProcessed = false;
			
			// A node without mix:versionable gets the mixin, is saved and is accepted at once, and
			// the modification flag is not read on this first pass.
			if (isNodeVersionable(assetNode)) {

				String nodePath = assetNode.getPath();
				VersionManager versionManager = assetNode.getSession().getWorkspace().getVersionManager();
				// This runs before isCheckedOut is evaluated, and reading the flag also removes it
				// and saves. So the flag is used up even when the node is checked in. Example:
				// with the flag present and the node checked out this call returns false, and the
				// next call returns true unless the flag is set again.
				boolean isAssetMetadataModified = isAssetMetadataMarkedAsModified(assetNode);
				
				canBeProcessed = (versionManager.isCheckedOut(nodePath) && !isAssetMetadataModified);
				
			} else {
				
				assetNode.addMixin("mix:versionable");
				assetNode.getSession().save();
				canBeProcessed = true;
			}

			return canBeProcessed;
			
		} catch (Exception e) {
			// Any failure, such as a save error while adding the mixin, makes the answer false.
			LOG.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public void extractMetadata(Node assetNode) {
		try {
			
			Node metadataNode = this.aetnaDamMetadataManagement.getMetadataNode(assetNode);
            // A null metadata node skips all writes, and commitNodeChanges is called once after
            // all six setters have run.
            if (metadataNode != null) {
                this.aetnaDamMetadataManagement.setIdentifierMetadata(metadataNode);
                this.aetnaDamMetadataManagement.setCreatorMetadata(metadataNode);
                this.aetnaDamMetadataManagement.setDateCreatedMetadata(metadataNode);
                this.aetnaDamMetadataManagement.setDateModifiedMetadata(metadataNode);
                this.aetnaDamMetadataManagement.setTypeMetadata(metadataNode);
                this.aetnaDamMetadataManagement.setFormatMetadata(metadataNode);

                this.aetnaDamMetadataManagement.commitNodeChanges(metadataNode);
            }
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}		
	}
	
	@Override
	public void setModifiedDate(Node assetNode) {
		try {
			
			Node metadataNode = this.aetnaDamMetadataManagement.getMetadataNode(assetNode);
            // Same pattern as extractMetadata but only the modified date is set before the single
            // commit.
            if (metadataNode != null) {
                this.aetnaDamMetadataManagement.setDateModifiedMetadata(metadataNode);

                this.aetnaDamMetadataManagement.commitNodeChanges(metadataNode);
            }
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}		
	}

	@Override
	public void manageRightsManagedField(Node assetNode) {
		try {
			
			Node metadataNode = this.aetnaDamMetadataManagement.getMetadataNode(assetNode);
            // Only the rights-managed validity is updated here, then committed with the same
            // helper call.
            if (metadataNode != null) {
            	this.aetnaDamMetadataManagement.setValidRightsManagedMetadata(metadataNode);
                this.aetnaDamMetadataManagement.commitNodeChanges(metadataNode);
            }
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}		
	}
	
	@Override
	public void markAssetMetadataAsModified(Node assetMetadataNode) {
		try {
			
			// The flag goes on the parent of the given node, so the caller must pass the metadata
			// node, not the asset node.
			Node assetNode = assetMetadataNode.getParent();
			assetNode.setProperty(PROP_ASSET_METADATA_MODIFIED, true);
			assetNode.getSession().save();
			
		} catch (Exception e) {
	        // Only the message is logged here, without the stack trace.
	        LOG.error(e.getMessage());
	    }
	}

	/**
	 * Only the node's mixin types are checked, and isNodeType also matches a mixin that extends
	 * mix:versionable, named here in expanded form.
	 */
	private boolean isNodeVersionable(Node assetNode) throws RepositoryException {

		NodeType[] mixinNodeTypes = assetNode.getMixinNodeTypes();

		for (NodeType actualMixinType : mixinNodeTypes) {

			if (actualMixinType.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
				return true;
			}
		}
		return false;
	}

	// Removes the modification flag when present, so it is only reported once
	private boolean isAssetMetadataMarkedAsModified(Node assetNode) {
		// A missing jcr:content child throws a RepositoryException, which is logged, and the node
		// is reported as not flagged.
		try {

			Node jcrContentNode = assetNode.getNode(JcrConstants.JCR_CONTENT);

			if (!jcrContentNode.hasProperty(PROP_ASSET_METADATA_MODIFIED)) {
				return false;
			}

			jcrContentNode.getProperty(PROP_ASSET_METADATA_MODIFIED).remove();
			jcrContentNode.getSession().save();
			return true;

		} catch (RepositoryException e) {
	        LOG.error(e.getMessage());
		}
		return false;
	}
}
