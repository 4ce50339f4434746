package com.ralvanix.cq.dam.service;

import javax.jcr.Node;

/**
 * Interface to manage metadata of assets
 */
public interface AetnaMetadataManagement {

    /**
     * Property node used as flag to detect modifications on asset metadata.
     */
    static final String PROP_ASSET_METADATA_MODIFIED = "ae:modifiedMetadata";

	
    /**
     * Ensures the metadata processing is possible over a given node. The method verifies if the node has versionable mixin type, if not, adds it.
     * For a versionable node the node can be processed when it is checked out and the flag PROP_ASSET_METADATA_MODIFIED is not present on its
     * content node. A present flag is removed during the verification.
     * 
     * @param assetNode node of asset to check the processing verification
     * @return true if the current node can be processed, false otherwise.
     */
    public boolean verifyMetadataProcessing(Node assetNode);
    
    /**
     * Extract the metadata of a given node. This method extracts all information from a given metadata node.
     * 
     * @param assetNode node of asset to be used in the extraction.
     */
    public void extractMetadata(Node assetNode);
    
    /**
     * Sets the modified date over a given node.
     * 
     * @param assetNode node of asset to be used in the modified date update.
     */
    public void setModifiedDate(Node assetNode);
    
    /**
     * Updates the rights managed field according the in use metadata fields.
     * 
     * @param assetNode node of asset to be used to set the validity to rights managed fields.
     */
    public void manageRightsManagedField(Node assetNode);
    
    /**
     * Sets the metadata of an asset as modified, that flag is being used to detect the metadata modifications done by third part tools. This method
     * requires an asset metadata node as parameter.
     * 
     * @param assetMetadataNode node whose parent is used to mark the modifications.
     * 
     */
    public void markAssetMetadataAsModified(Node assetMetadataNode);

}
