/*
 * Moves asset metadata between the repository and import and export rows. Export finds the assets
 * under a path, reads selected metadata fields from each asset and turns them into entities.
 * Import works in three stages: it reads entities from an Excel stream, writes each entity's
 * fields and tags onto its asset's metadata node, and may move the asset to a new folder. It then
 * saves the session once for all rows. The resource resolver, session and tag manager are stored
 * in fields by the public entry points, and the private helpers read them, so the entry point must
 * run first.
 */
package com.ralvanix.cq.dam.businesslogic;

import com.adobe.xmp.XMPDateTime;
import com.ralvanix.cq.dam.dataaccess.DamMetadataExcelImport;
import com.ralvanix.cq.dam.dataaccess.QueryExecutor;
import com.ralvanix.cq.dam.model.DamImportExportEntity;
import com.ralvanix.cq.dam.model.DamMigrationRecord;
import com.day.cq.dam.api.Asset;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AetnaDamMetadataImportExport {
	private static final Logger LOG = LoggerFactory.getLogger(AetnaDamMetadataImportExport.class);
	
	private static final String STR_SIZE_DIVIDER = " x ";    
    private static final String STR_HYPHEN = "-";
    private static final String STR_AMP = " & ";
    private static final String STR_SLASH = " / ";
    private static final String STR_SPACE = " ";
    private static final String STR_APOSTROPHE = "'";
    private static final String AETNA_DAM_IMAGES_BASE_FOLDER = "/content/dam/aetna/images/";
    
    /**
     * Set by both exportMetadata and importMetadata and read by the private helpers, so one
     * instance should not serve two calls at the same time.
     */
    private ResourceResolver resourceResolver;
    
    private Session session;
    
    private TagManager tagManager;
    
	private AetnaDamMetadataManagement aetnaDamMetadataManagement = new AetnaDamMetadataManagement();

	/**
	 * Maps a cleaned tag name to its tag ID. It is rebuilt on each import by setTagsMap and read
	 * by setAssetKeywords.
	 */
	private Map<String, String> tagsMap;
    
    public List<DamImportExportEntity> exportMetadata(ResourceResolver resourceResolver, String damPath){
    	List<DamImportExportEntity> damEntities = new ArrayList<DamImportExportEntity>();
    	QueryExecutor queryExecutor = new QueryExecutor();
    	this.resourceResolver = resourceResolver;

    	// Each returned path is turned into one entity; paths that no longer resolve to a resource
    	// are dropped.
    	final List<String> damAssetPaths = queryExecutor.getDamAssets(resourceResolver, damPath);
    	for(String damAssetPath: damAssetPaths){
    		DamImportExportEntity damImportExportEntity = getEntityFromAsset(damAssetPath);
    		if(damImportExportEntity != null){
    			damEntities.add(damImportExportEntity);
    		}
    	}
    	
    	return damEntities;
    }
    
    private DamImportExportEntity getEntityFromAsset(String assetPath){
    	DamImportExportEntity damImportExportEntity = null;

    	Resource assetResource = resourceResolver.getResource(assetPath);
    	if(assetResource != null){
    		Asset asset = assetResource.adaptTo(Asset.class);
        	damImportExportEntity = new DamImportExportEntity();

        	damImportExportEntity.setPath(assetPath);
        	damImportExportEntity.setIdentifier(getStringMetadata(asset, "dc:identifier"));
        	damImportExportEntity.setCreator(getStringMetadata(asset, "dc:creator"));
        	damImportExportEntity.setTitle(getStringMetadata(asset, "dc:title"));
        	damImportExportEntity.setDescription(getStringMetadata(asset, "dc:description"));
        	damImportExportEntity.setType(getStringMetadata(asset, "ae:type"));
        	damImportExportEntity.setExpirationDate(getStringMetadata(asset, "prism:expirationDate"));
        	damImportExportEntity.setFormat(getStringMetadata(asset, "ae:format"));
        	damImportExportEntity.setKeywords(getKeywords(asset));
        	damImportExportEntity.setSize(getAssetSizeStr(asset));
        	damImportExportEntity.setFolder(getAssetFolder(assetPath));
    	}
    	return damImportExportEntity;
    }

	/**
	 * Flattens a metadata value to a string. Null and unhandled types give "", dates give their
	 * ISO 8601 form, and a Long gives its decimal digits. Arrays give only their first element,
	 * and only when it is a String: for example {"a","b"} gives "a", while an empty array gives
	 * "".
	 */
	public String getStringMetadata(Asset asset, String key) {
		String strResult = "";
		Object actualMetadataValue;
		actualMetadataValue =  asset.getMetadata(key);
		if (actualMetadataValue != null){
			if (actualMetadataValue instanceof String){
				strResult = (String)actualMetadataValue;
			}
			else if (actualMetadataValue instanceof XMPDateTime){
				strResult = ((XMPDateTime)actualMetadataValue).getISO8601String();
			}
			else if (actualMetadataValue instanceof Long){
				strResult = Long.toString((Long)actualMetadataValue);
			}
			else if (actualMetadataValue instanceof Object[]){
				Object[] objectArray = (Object[])actualMetadataValue;
				if (objectArray.length > 0){
					if (objectArray[0] instanceof String){
						strResult = (String)objectArray[0];
					}
				}
			}
		}
        return strResult;
    }
	
	private List<String> getKeywords(Asset asset){
		List<String> keywords = new ArrayList<String>();
		// Only an array value is read; any other shape of cq:tags gives an empty list. Each
		// element is cast to String.
		Object keywordsObj = asset.getMetadata("cq:tags");
    	if (keywordsObj instanceof Object[]){
			Object[] objectArray = (Object[])keywordsObj;
			for (Object object: objectArray){
				keywords.add((String)object);
			}
		}		
		return keywords;
	}
	
	private String getAssetSizeStr(Asset asset){
		int[] dimensions = getAssetSize(asset);
		if(dimensions != null){
			// For example, a width of 800 and a height of 600 give "800 x 600".
			return dimensions[0] + STR_SIZE_DIVIDER + dimensions[1];
		}
		else{
			return "";
		}
	}
	
	// returns null if size can't be obtained
    public int[] getAssetSize(Asset asset){   
        String width = getStringMetadata(asset, "tiff:ImageWidth");
        String height = getStringMetadata(asset, "tiff:ImageLength");
        
        // Both values must be present. A non-numeric value makes parseInt throw
        // NumberFormatException here.
        if (StringUtils.isNotBlank(width) && StringUtils.isNotBlank(height)){            
            return new int[]{Integer.parseInt(width), Integer.parseInt(height)};                         
        }
        return null;
    }
    
    private String getAssetFolder(String assetPath){
    	// Removes the base folder wherever it occurs, so
    	// "/content/dam/aetna/images/people/team/a.jpg" becomes "people/team/a.jpg", and the
    	// result below is "people/team". A path outside the base keeps its full parent path.
    	String assetCleanedFolder = assetPath.replace(AETNA_DAM_IMAGES_BASE_FOLDER, "");
    	int lastSlashIndex = assetCleanedFolder.lastIndexOf("/");
    	// assets placed directly in the base folder have no subfolder
    	if(lastSlashIndex < 0){
    		return "";
    	}
    	return assetCleanedFolder.substring(0, lastSlashIndex);
    }
    
    public boolean importMetadata(ResourceResolver resourceResolver, InputStream fileInputStream, String actualDomain){
    	DamMetadataExcelImport damMetadataExcelImport = new DamMetadataExcelImport();
    	this.resourceResolver = resourceResolver;
    	// The tag manager must be set before setTagsMap, which reads it. The session is used by
    	// the move and by the fallback save.
    	tagManager = resourceResolver.adaptTo(TagManager.class);
    	session = resourceResolver.adaptTo(Session.class);
    	
    	setTagsMap();
    	try {
    		List<DamImportExportEntity> importEntities = damMetadataExcelImport.readDamMetadataExcelFile(resourceResolver, fileInputStream);
        	for(DamImportExportEntity importEntity: importEntities){
        		importDamEntity(importEntity, resourceResolver, actualDomain);
        	}
        	// Save changes
        	return saveImportChanges(importEntities.get(importEntities.size()-1), resourceResolver, actualDomain);
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
		}
    	return false;
    }
    
    /**
     * Writes one row onto its asset. A field that is already multi-valued is written as a
     * one-element array, and any other field as a single value, so the existing property type is
     * kept. Nothing is saved here.
     */
    private boolean importDamEntity(DamImportExportEntity importEntity, ResourceResolver resourceResolver, String actualDomain) throws Exception{    	
    	Node assetMetadataNode = getMetadataEntityNode(importEntity, resourceResolver, actualDomain);
    	if(assetMetadataNode != null){
    		//set/update allowed properties
    		if(assetMetadataNode.hasProperty("dc:identifier") && assetMetadataNode.getProperty("dc:identifier").isMultiple()){
    			assetMetadataNode.setProperty("dc:identifier", new String[]{importEntity.getIdentifier()});
    		}
    		else{
    			assetMetadataNode.setProperty("dc:identifier", importEntity.getIdentifier());
    		}
    		if(assetMetadataNode.hasProperty("dc:title") &&  assetMetadataNode.getProperty("dc:title").isMultiple()){
    			assetMetadataNode.setProperty("dc:title", new String[]{importEntity.getTitle()});
    		}
    		else{
    			assetMetadataNode.setProperty("dc:title", importEntity.getTitle());
    		}
    		if(assetMetadataNode.hasProperty("dc:description") && assetMetadataNode.getProperty("dc:description").isMultiple()){
    			assetMetadataNode.setProperty("dc:description", new String[]{importEntity.getDescription()});
    		}
    		else{
    			assetMetadataNode.setProperty("dc:description", importEntity.getDescription());
    		}
    		// Replaces the asset's tags outright with the mapped tag IDs. A row with no known
    		// keywords clears them.
    		assetMetadataNode.setProperty("cq:tags", setAssetKeywords(importEntity));
    		
    		//set/update metadata that might not exist
    		aetnaDamMetadataManagement.setDateModifiedMetadata(assetMetadataNode);
    		if(assetMetadataNode.hasProperty("dc:creator") && assetMetadataNode.getProperty("dc:creator").isMultiple()){
    			assetMetadataNode.setProperty("dc:creator", new String[]{importEntity.getCreator()});
    		}
    		else{
    			assetMetadataNode.setProperty("dc:creator", importEntity.getCreator());
    		}
    		// Type and format are derived from dc:format and only filled in when they are missing.
    		// The imported row's own type and format are not written.
    		aetnaDamMetadataManagement.setTypeMetadata(assetMetadataNode);
    		aetnaDamMetadataManagement.setFormatMetadata(assetMetadataNode);
    		    		
    		// Runs after the metadata writes, because the move saves the session and rewrites the
    		// entity's path.
    		moveAssetFolder(importEntity);
    		
    		// Changes saved at method call saveImportChanges()
    		return true;
    	}
    	return false;
    }

	private Node getMetadataEntityNode(DamImportExportEntity importEntity, ResourceResolver resourceResolver, String actualDomain) {
		// Removes the domain prefix so that a full link from an exported sheet becomes a
		// repository path. The stripped path is stored back on the entity, so later calls on the
		// same entity use the clean path.
		String assetPath = importEntity.getPath().replace(actualDomain,"");
    	Resource entityResource = resourceResolver.getResource(assetPath);
    	importEntity.setPath(assetPath);
    	if(entityResource != null){
    		Node assetNode = entityResource.adaptTo(Node.class);
    		return aetnaDamMetadataManagement.getMetadataNode(assetNode);
    	}
		return null;
	}
    
    /**
     * A single session save commits the pending changes of every row; the last entity only
     * supplies a node of that session. If its asset cannot be resolved, the session's root node
     * is used instead.
     */
    private boolean saveImportChanges(DamImportExportEntity importEntity, ResourceResolver resourceResolver, String actualDomain){
    	Node assetMetadataNode = getMetadataEntityNode(importEntity, resourceResolver, actualDomain);
    	try {
    		// The save covers the whole session, so any node of that session is enough.
    		// commitNodeChanges logs save errors and does not rethrow them, so this still returns
    		// true.
    		aetnaDamMetadataManagement.commitNodeChanges(assetMetadataNode != null ? assetMetadataNode : session.getRootNode());
    		return true;
    	} catch (Exception e) {
    		LOG.error(e.getMessage(),e);
    	}
    	return false;
    }
    
    private void setTagsMap(){
    	final String[] AETNA_NAMESPACES = new String[] {"/etc/tags/aetna-people",
				"/etc/tags/aetna-aspects"};
    	Tag actualTag;
    	
    	tagsMap = new HashMap<String,String>();
    	
    	// A missing root tag is skipped. If two tags clean to the same name, the one listed later
    	// overwrites the earlier entry.
    	for(String actualNamespace: AETNA_NAMESPACES){
    		actualTag = tagManager.resolve(actualNamespace);
    		if(actualTag!=null){
    			Iterator<Tag> childrenTags = actualTag.listAllSubTags();
    			while (childrenTags.hasNext()){
    				actualTag = childrenTags.next();
    				tagsMap.put(getCleanKeywordName(actualTag.getName()), actualTag.getTagID());
    			}
    		}
    	}
    	
    	
    }
    
	private String[] setAssetKeywords(DamImportExportEntity importEntity){
    	List<String> keywordList = importEntity.getKeywords();
    	List<String> keywords = new ArrayList<String>();
    	String cleanedKeyword;
    	// Blank keywords are skipped. Keywords with no matching tag are printed and left out, so
    	// they never reach cq:tags.
    	for(String keyword: keywordList){
    		cleanedKeyword = getCleanKeywordName(keyword);
    		if(StringUtils.isNotBlank(cleanedKeyword)){
    			if(tagsMap.containsKey(cleanedKeyword)){
    				keywords.add(tagsMap.get(cleanedKeyword));
    			}
    			else{
    				System.out.println(cleanedKeyword + " | " + keyword);
    			}
    		}
    	}
    	return keywords.toArray(new String[keywords.size()]);
    }
	
	private String getCleanKeywordName(String keyword){
		// The order of replacements matters: " / " and " & " must be handled before the plain "/"
		// and space rules, or "a / b" would become "a---b". For example, "Health / Kids' Care"
		// becomes "health-kids-care".
		return keyword.trim().replace(STR_SLASH, STR_HYPHEN).replace("/", STR_HYPHEN).replace(STR_AMP, STR_HYPHEN).replace(STR_SPACE, STR_HYPHEN).replace(STR_APOSTROPHE, "").toLowerCase();
	}
	
	private void moveAssetFolder(DamImportExportEntity importEntity){
    	String importEntityFolder = importEntity.getFolder();
    	if(StringUtils.isNotBlank(importEntityFolder)){
    		// For example, the sheet folder "People Team" becomes "people-team", which is compared
    		// with the asset's current folder found by getAssetFolder.
    		String cleanedMovedFolder = importEntityFolder.toLowerCase().replace(" ", "-");
    		String assetPath = importEntity.getPath();
    		// No move is made when the asset already stands in that folder.
    		if(!getAssetFolder(assetPath).equals(cleanedMovedFolder)){
    			String newAssetFolder = AETNA_DAM_IMAGES_BASE_FOLDER + cleanedMovedFolder;
    			Resource newAssetFolderResource = resourceResolver.getResource(newAssetFolder);
    			// The target folder must already exist; no folder is created, and otherwise the
    			// asset stays where it is.
    			if(newAssetFolderResource != null){
    				// The move is forced even when no page references the asset. The returned new
    				// path replaces the entity's path, so the final save resolves the moved asset.
    				DamMigrationRecord damMigrationRecord = AetnaDamMigration.migrateAsset(session, resourceResolver, assetPath, newAssetFolder, true, true);
    				importEntity.setPath(damMigrationRecord.getNewAssetPath());
    			}
    		}
    	
    	}
    }
	
	
}
