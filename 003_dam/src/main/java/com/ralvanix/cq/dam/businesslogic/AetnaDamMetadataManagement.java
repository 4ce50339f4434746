/*
 * Fills in and normalises fields on an asset's metadata node, such as identifier, creator, dates,
 * type and format. It derives each value from other properties or from the asset's original
 * rendition. Each setter writes to the node without saving and logs errors instead of throwing
 * them. commitNodeChanges then saves the node's whole session.
 */
package com.ralvanix.cq.dam.businesslogic;

import com.ralvanix.cq.dam.common.AetnaDamConstants;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AetnaDamMetadataManagement {
	private static final Logger LOG = LoggerFactory
			.getLogger(AetnaDamMetadataManagement.class);

	private static final String PATH_NODE_METADATA = "jcr:content/metadata";
	private static final String PATH_NODE_ORIGINAL_RENDITION = "original";

	/**
	 * Accepts the metadata node itself, the original rendition node, or the asset node. In every
	 * case it returns the asset's jcr:content/metadata child, or null on error.
	 */
	public Node getMetadataNode(Node assetNode) {
		try {
			if (assetNode == null)
				return null;
			String nodePath = assetNode.getPath();
			if (nodePath.endsWith(PATH_NODE_METADATA))
				return assetNode;
			if (nodePath.endsWith(PATH_NODE_ORIGINAL_RENDITION)) {
				// The original rendition sits at asset/jcr:content/renditions/original, so
				// climbing three levels up reaches the asset node.
				return assetNode.getParent().getParent().getParent()
						.getNode(PATH_NODE_METADATA);
			}
			return assetNode.getNode(PATH_NODE_METADATA);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	public void setIdentifierMetadata(Node metadataNode) {
		try {			
			if (!metadataNode.hasProperty("dc:identifier")) {
				// Falls back to the metadata node's own repository identifier.
				metadataNode.setProperty("dc:identifier",
						metadataNode.getIdentifier());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);			
		}
	}

	public void setCreatorMetadata(Node metadataNode) {				
		final String ORIGINAL_RENDITION_PATH = "renditions/original";
		final String PROP_JCR_CREATED_BY = "jcr:createdBy";
        		
		try {
			if(!metadataNode.hasProperty("dc:creator")){
	    		// The metadata node's parent is jcr:content, so this resolves
	    		// jcr:content/renditions/original. A missing rendition makes getNode throw, and
	    		// the error is logged.
	    		Node originalRenditionNode = metadataNode.getParent().getNode(ORIGINAL_RENDITION_PATH);
	    		if(originalRenditionNode != null){
	    			if(originalRenditionNode.hasProperty(PROP_JCR_CREATED_BY)){
	    				String createdByValue = originalRenditionNode.getProperty(PROP_JCR_CREATED_BY).getString();
	    				metadataNode.setProperty("dc:creator", createdByValue);
	    			}
	    		}	
	    	}
			
			
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
	
	public void setDateCreatedMetadata(Node metadataNode) {
		try {
			if (!metadataNode.hasProperty("ae:datecreated")) {
				metadataNode.setProperty("ae:datecreated", Calendar.getInstance());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	public void setDateModifiedMetadata(Node metadataNode) {
		Calendar modifiedDate = Calendar.getInstance();
		try {
			// The first time a modified date is set, it copies the created date when one exists.
			// After that, each call stamps the current time.
			if (!metadataNode.hasProperty("ae:datemodified") && metadataNode.hasProperty("ae:datecreated")) {
				Property createdDate = metadataNode.getProperty("ae:datecreated");
				modifiedDate = createdDate.getDate();
			}
			metadataNode.setProperty("ae:datemodified", modifiedDate);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	public void setTypeMetadata(Node metadataNode) {
		try {
			if (!metadataNode.hasProperty("ae:type") && metadataNode.hasProperty("dc:format")) {
				final String dcType = metadataNode.getProperty("dc:format").getString();
				// The two constant arrays are read in parallel by index. Every matching pattern
				// writes its value, so the last match in the array wins.
				for(int indexPattern=0; indexPattern<AetnaDamConstants.MIME_TYPE_PATTERNS.length; indexPattern++){
					if(dcType.contains(AetnaDamConstants.MIME_TYPE_PATTERNS[indexPattern]))
					{
						metadataNode.setProperty("ae:type",
								AetnaDamConstants.TYPE_VALUES[indexPattern]);								
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	public void setFormatMetadata(Node metadataNode) {
		final String STR_SLASH = "/";
		try {
			if (!metadataNode.hasProperty("ae:format") && metadataNode.hasProperty("dc:format")) {
				final String dcType = metadataNode.getProperty("dc:format").getString();
				// For example, "image/jpeg" gives "jpeg". A value without a slash has no second
				// part, so the index throws and the error is logged.
				final String[] typeSeparation = dcType.split(STR_SLASH);
				metadataNode.setProperty("ae:format", typeSeparation[1]);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}	
	
	public void setValidRightsManagedMetadata(Node metadataNode) {
		try {
			// Drops the expiration date from assets that carry no ae:rightsmanaged property.
			if (!metadataNode.hasProperty("ae:rightsmanaged") && metadataNode.hasProperty("prism:expirationDate")) {
				Property dateExpiredProp = metadataNode.getProperty("prism:expirationDate");
				dateExpiredProp.remove();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}	
	
	public void commitNodeChanges(Node node){
		try {
			// Saves every pending change in the session, not only those on this node.
			node.getSession().save();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

}
