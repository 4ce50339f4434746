package com.ralvanix.cq.dam.service;

import com.ralvanix.cq.dam.model.RenditionConfiguration;

import javax.jcr.Node;

/**
 * Interface to manage renditions of assets.
 */
public interface AetnaRenditionsManagement {
	
    /**
     * Generates the registered renditions of an asset node provided as parameter.
     * 
     * @param assetNode node of asset to be used in the generation of renditions.
     * 
     */    
    void generateAssetRenditions(Node assetNode);
    
    /**
     * Generates the rendition of an asset node provided as parameter. The rendition is configured by a RenditionConfiguration object.
     * 
     * @param assetNode node of asset to be used in the generation of the rendition.
     * @param renditionConfiguration configuration data of rendition to be generated.
     * @return true if the rendition was created, false otherwise.
     * 
     */   
    boolean generateAssetRendition(Node assetNode, RenditionConfiguration renditionConfiguration);

}
