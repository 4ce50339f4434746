/*
 * Builds image renditions for DAM assets and stores them on the asset. Each public call opens an
 * administrative resource resolver, finds the jcr:content resource of the asset's original
 * rendition and resolves it to an Asset. It then checks the asset's type and format metadata
 * before anything is rendered. generateAssetRenditions asks a RenditionHandler for a list of
 * configurations and renders each one, while generateAssetRendition renders a single given
 * configuration and reports success. Rendering loads the original as a layer, applies the
 * configuration, adds the result to the asset as JPEG and saves the session, then releases the
 * temporary file and streams; the resolver is closed in finally.
 */
package com.ralvanix.cq.dam.service.impl;

import com.ralvanix.cq.dam.businesslogic.AetnaDamMetadataImportExport;
import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler;
import com.ralvanix.cq.dam.businesslogic.renditions.impl.DefaultRenditionHandler;
import com.ralvanix.cq.dam.common.AetnaDamConstants;
import com.ralvanix.cq.dam.common.AetnaDamUtils;
import com.ralvanix.cq.dam.model.Rendition;
import com.ralvanix.cq.dam.model.RenditionConfiguration;
import com.ralvanix.cq.dam.service.AetnaRenditionsManagement;
import com.day.cq.commons.ImageHelper;
import com.day.cq.commons.jcr.JcrConstants;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.image.Layer;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		label = "DAM Renditions Management Service",
		description = "Service that implements functionality for creating the renditions of DAM assets",
		metatype = false)
@Service
public class AetnaRenditionsManagementImpl implements AetnaRenditionsManagement {

	private static final Logger LOG = LoggerFactory.getLogger(AetnaRenditionsManagementImpl.class);
	
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	/**
	 * Supplies the asset's pixel size and its string metadata values for the checks below.
	 */
	private AetnaDamMetadataImportExport aetnaDamMetadataImportExport;
		
	public AetnaRenditionsManagementImpl() {
    	this.aetnaDamMetadataImportExport = new AetnaDamMetadataImportExport();
    }
    
    @Override
    public void generateAssetRenditions(Node assetNode) {
    	ResourceResolver resourceResolver = null;
    	try {
    		
			// The resolver is administrative and independent of the caller's session, and a null
			// result skips generation without a log entry.
			resourceResolver = this.resourceResolverFactory.getAdministrativeResourceResolver(null);
			
			if (resourceResolver != null) {
				
				Resource jcrContentResource = getAssetJcrContentResource(resourceResolver, assetNode);
	    		
	    		Asset asset = DamUtil.resolveToAsset(jcrContentResource);
	    		if (this.shouldGenerateRenditions(asset)) {
	    			
	    			// The size array is read later as width at index 0 and height at index 1. A
	    			// null size skips the loop, although the configurations are still built first.
	    			int[] assetSize = this.aetnaDamMetadataImportExport.getAssetSize(asset);
	    			RenditionHandler renditionHandler = this.getRenditionHandler(assetSize);
	    			
	    			List<RenditionConfiguration> renditionConfigurations = renditionHandler.generateRenditionConfigurations();
	    			
	    			if (assetSize != null) {
	    				
	    				// Each configuration is rendered on its own, so a failed one is logged
	    				// inside generateRendition and the loop goes on with the next.
	    				for (RenditionConfiguration configuration : renditionConfigurations) {
	        				this.generateRendition(asset, assetNode, jcrContentResource, assetSize, configuration);
	        			}
	    			}
	    		}
			}
			
		} catch (LoginException e) {
	        LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
    }
    
    @Override
    public boolean generateAssetRendition(Node assetNode, RenditionConfiguration renditionConfiguration) {
    	ResourceResolver resourceResolver = null;
    	try {
    		
			resourceResolver = this.resourceResolverFactory.getAdministrativeResourceResolver(null);
			
			if (resourceResolver == null) {				
				return false;
			}
			
			Resource jcrContentResource = getAssetJcrContentResource(resourceResolver, assetNode);
    		
    		Asset asset = DamUtil.resolveToAsset(jcrContentResource);
    		int[] assetSize = this.aetnaDamMetadataImportExport.getAssetSize(asset);
    		
    		// The size is looked up before this check, and an asset that does not qualify returns
    		// false without rendering.
    		if (!this.shouldGenerateRenditions(asset)) {
    			return false;
    		}
    					
			Rendition newRendition = this.generateRendition(asset, assetNode, jcrContentResource, assetSize, renditionConfiguration);
	    	
	    	// A non-null result means the rendition was added and the session saved. Its streams
	    	// and temporary file have already been released in generateRendition's finally block.
	    	return (newRendition != null);
			
		} catch (LoginException e) {
	        LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
    	return false;
    }
    
    /**
     * Accepts either the asset node or its original rendition node. Example:
     * /content/dam/a.jpg/jcr:content/renditions/original contains the marker and maps to that path
     * plus /jcr:content. Any other path gets jcr:content, the original rendition path and
     * jcr:content appended. A repository error returns null.
     */
    private Resource getAssetJcrContentResource(ResourceResolver resourceResolver, Node assetNode) {

    	final String STR_ORIGINAL_RENDITION_PATH = "/renditions/original"; 
        try {

        	String assetNodePath = assetNode.getPath();
        	
        	if (assetNodePath.contains(STR_ORIGINAL_RENDITION_PATH)) {
        		return resourceResolver.getResource(assetNodePath + "/" + JcrConstants.JCR_CONTENT);
        	}
        	
        	return resourceResolver.getResource(assetNodePath + "/" + JcrConstants.JCR_CONTENT + "/" + STR_ORIGINAL_RENDITION_PATH + "/" + JcrConstants.JCR_CONTENT);
            
        } catch (RepositoryException e) {
        	LOG.error(e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Returns true when ae:type equals the first configured type value or dc:format contains the
     * first configured MIME pattern, and either condition alone is enough.
     */
    private boolean shouldGenerateRenditions(Asset asset) {
    	
		String assetType = this.aetnaDamMetadataImportExport.getStringMetadata(asset, "ae:type");
		String format = this.aetnaDamMetadataImportExport.getStringMetadata(asset, "dc:format");
		
		if (assetType.equals(AetnaDamConstants.TYPE_VALUES[0]) || format.contains(AetnaDamConstants.MIME_TYPE_PATTERNS[0])) {
    		return true;
    	}
    	return false;
    }
    
    private Rendition generateRendition(Asset asset, Node assetNode, Resource jcrContentResource, int[] assetSize, RenditionConfiguration configuration) {
    	
    	Rendition newRendition = null;
    	
		try {
    		// The image is read from the original rendition's jcr:content resource, not from
    		// assetNode itself.
    		Layer layer = ImageHelper.createLayer(jcrContentResource);
    		
    		// A non-empty prefix selects the constructor that takes it, and a null or empty prefix
    		// both fall to the plain constructor.
    		if (configuration.getPrefix() != null && StringUtils.isNotEmpty(configuration.getPrefix())) {
    			newRendition = new Rendition(assetSize[0], assetSize[1], layer, asset.getPath(), configuration.getPrefix());
    		} else {
    			newRendition = new Rendition(assetSize[0], assetSize[1], layer, asset.getPath());
    		}
			// The steps run in this order: the configuration is applied, the rendition is
			// processed, its input stream goes to addRendition with a fixed image/jpeg type, and
			// then the session is saved.
			AetnaDamUtils.generateRendition(newRendition, configuration);
    		newRendition.processRendition();    		
    		asset.addRendition(newRendition.getRenditionName(), newRendition.getInputStream(), "image/jpeg");
    		assetNode.getSession().save();
    		
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			// The finally block still runs after this return and releases whatever was created
			// before the failure.
			return null;
		} finally {
			
			// This runs on success and on failure, so the temporary file never outlives this call,
			// and closeQuietly and deleteQuietly ignore nulls and errors.
			if (newRendition != null) {
				IOUtils.closeQuietly(newRendition.getInputStream());
				IOUtils.closeQuietly(newRendition.getOutputStream());
				FileUtils.deleteQuietly(newRendition.getFile());
			}			
		}
		return newRendition;
    }
    
    /**
     * The size argument is not read, so every asset gets a new DefaultRenditionHandler.
     */
    private RenditionHandler getRenditionHandler(int[] assetSize) {
    	return new DefaultRenditionHandler();
    }
    
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    /**
     * Clears the field only when the departing factory is the bound one, so an unbind that arrives
     * after a rebind keeps the newer factory.
     */
    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }
}
