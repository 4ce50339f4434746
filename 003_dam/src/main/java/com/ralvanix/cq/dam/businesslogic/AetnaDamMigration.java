/*
 * Moves DAM assets to a destination folder and rewrites the pages that reference them. It uses
 * ReferenceSearch to find the referencing pages and to adjust them. migrateAssets queries the
 * assets under a path and passes each to migrateAsset, which gathers the referencing pages and
 * picks a free target name. It then moves the asset, rewrites the references and saves. Each
 * migrated asset gives a record of its old path, its new path and the pages that were adjusted.
 */
package com.ralvanix.cq.dam.businesslogic;

import com.ralvanix.cq.dam.dataaccess.QueryExecutor;
import com.ralvanix.cq.dam.model.DamMigrationRecord;
import com.day.cq.wcm.commons.ReferenceSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AetnaDamMigration {

	private static final Logger LOG = LoggerFactory.getLogger(AetnaDamMigration.class);

    /**
     * Runs unforced, so only assets that some page references are migrated. Assets that return
     * null are left out of the result.
     */
    public List<DamMigrationRecord> migrateAssets(ResourceResolver resourceResolver, String assetsPath, String destinationPath, boolean moveAssets){
    	Session session = resourceResolver.adaptTo(Session.class);
    	DamMigrationRecord actualMigratedRecord;
    	List<DamMigrationRecord> migratedRecords = new ArrayList<DamMigrationRecord>();
    	QueryExecutor queryExecutor = new QueryExecutor();

    	List<String> assetPaths = queryExecutor.getDamAssets(resourceResolver, assetsPath);  
    	
    	try{
    		for(String asset: assetPaths){
    			actualMigratedRecord = migrateAsset(session, resourceResolver, asset, destinationPath, moveAssets, false);
    			if(actualMigratedRecord != null)
    				migratedRecords.add(actualMigratedRecord);    			     		
    		}
    	}
    	catch (Exception e) {
    		LOG.error(e.getMessage(),e);
    	}
    	return migratedRecords;
    }
    
    /**
     * Returns null when no page references the asset and the move is not forced, or when any step
     * throws. In those cases the error is logged and the move is not recorded.
     */
    public static DamMigrationRecord migrateAsset(Session session, ResourceResolver resourceResolver, String asset, String destinationPath, boolean moveAssets, boolean moveAssetsDespiteReferences){
    	List<String> pageReferences = new ArrayList<String>();
    	ReferenceSearch referenceSearch = new ReferenceSearch();    	
    	DamMigrationRecord damMigrationRecord = new DamMigrationRecord();
    	
    	Map<String, ReferenceSearch.Info> references = referenceSearch.search(resourceResolver, asset);
    	// For example, "/content/dam/a/photo.jpg" with destination "/content/dam/b" targets
    	// "/content/dam/b/photo.jpg".
    	String assetName = asset.substring(asset.lastIndexOf("/")+1);
    	String newAssetPath = destinationPath + "/" + assetName;
    	try{    		   		
    		// Collect the paths of the referencing pages
    		for (ReferenceSearch.Info reference : references.values()) {
    			pageReferences.add(reference.getPage().getPath());
    		}
    		
    		// If no pages are referencing, don't migrate unless forced
    		if((pageReferences.size() > 0 || moveAssetsDespiteReferences)){
    			// if asset at destination exists, add copy-n to the name
        		Resource actualResource = resourceResolver.getResource(newAssetPath);
        		if(actualResource != null){
        			System.out.println("old path: " + asset);
        			// A name clash at the destination switches the target to the first free
        			// "-copy-n" name. The target is then looked up again, so the move below only
        			// runs when that path is free.
        			newAssetPath = destinationPath + "/" + getNewAssetName(actualResource);
        			System.out.println("new path: " + newAssetPath);
        			actualResource = resourceResolver.getResource(newAssetPath);
        		}
        		// With moveAssets false, only the page references are rewritten and the asset
        		// stays where it is. The move comes first, so a failed move rewrites no reference.
        		if(moveAssets && actualResource == null){
        			session.move(asset, newAssetPath);
        		}
        		referenceSearch.adjustReferences(resourceResolver, asset, newAssetPath, pageReferences.toArray(new String[pageReferences.size()]));
        		
        		// Each asset is saved on its own, so assets that were migrated before a later
        		// failure stay migrated.
        		session.save();
        		damMigrationRecord.setOldAssetPath(asset);
        		damMigrationRecord.setNewAssetPath(newAssetPath);
        		damMigrationRecord.setAdjustedReferences(pageReferences);
        		return damMigrationRecord; 
    		}
    		
    	}
    	catch (Exception e) {
    		LOG.error(e.getMessage(),e);
    	}
    	return null;
    }
    
    /**
     * Returns only the name, not the full path. The copy index starts at 1 and counts up until no
     * sibling of the clashing asset has that name. For example, "photo.jpg" gives
     * "photo-copy-1.jpg", or "photo-copy-2.jpg" when copy 1 exists.
     */
    private static String getNewAssetName(Resource assetResource){
    	final String STR_DOT = ".";
    	final String STR_COPY_PREFIX = "-copy-";
    	String newAssetName = "";
    	Node assetNode = assetResource.adaptTo(Node.class);
    	try {
    		String assetNodeName = assetNode.getName(); 
    		// The extension runs from the last dot, so "a.b.png" keeps ".png", and a name without
    		// a dot gets the copy suffix at its end.
    		String assetExtension = assetNodeName.contains(STR_DOT) ? assetNodeName.substring(assetNodeName.lastIndexOf(STR_DOT)) : "";
    		ResourceResolver resourceResolver = assetResource.getResourceResolver();
    		String assetResourcePath = assetResource.getPath();
    		int indexCopy = 1;    		
    		String actualAssetPath = StringUtils.removeEnd(assetResourcePath, assetExtension) + STR_COPY_PREFIX + indexCopy + assetExtension;
    		Resource actualResource = resourceResolver.getResource(actualAssetPath);
    		while(actualResource != null){
    			indexCopy++;
    			actualAssetPath = StringUtils.removeEnd(assetResourcePath, assetExtension) + STR_COPY_PREFIX + indexCopy + assetExtension;			
				actualResource = resourceResolver.getResource(actualAssetPath);
    		}
    		return StringUtils.removeEnd(assetNodeName, assetExtension) + STR_COPY_PREFIX + indexCopy + assetExtension;
    	} catch (RepositoryException e) {
			LOG.error(e.getMessage(),e);
    	}
    	// Reached only after a RepositoryException, in which case the name is empty.
    	return newAssetName;    	
    }
}
