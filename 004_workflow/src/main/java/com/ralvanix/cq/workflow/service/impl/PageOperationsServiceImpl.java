/*
 * Unlocks a page and remembers who held its lock. unlock opens an administrative resolver,
 * resolves the path to a Page through getPageFromPath, which reads the resolver field, and closes
 * the resolver in finally. getLockOwner then reports the owner recorded by the last unlock that
 * found a locked page.
 */
package com.ralvanix.cq.workflow.service.impl;

import com.ralvanix.cq.workflow.service.PageOperationsService;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;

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
		label = "SAE Page Operations Service",
		description = "Service that implements functionality for performing operations on pages",
		metatype = false)
@Service
public class PageOperationsServiceImpl implements PageOperationsService{
	private static final Logger LOG = LoggerFactory.getLogger(PageOperationsServiceImpl.class);
	
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	/**
	 * Set at the start of each unlock and read by getPageFromPath, so that helper only works
	 * during an unlock call.
	 */
	private ResourceResolver resourceResolver;
	/**
	 * Written only when a locked page is found, so after a call on an unlocked or missing page it
	 * still holds the earlier owner, or null if none was ever recorded.
	 */
	private String lockOwner;
	
	/**
	 * Unlocks a page at the specified path.
	 *
	 * @param path the path to the page
	 * 
	 */
	@Override
	public synchronized boolean unlock(String path) {
		Page page = null;
		
		try {
			resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
		
			if (resourceResolver != null) {
				page = getPageFromPath(path);
				
				if (page != null) {
					if (page.isLocked()) {
						try {
							// Recorded before page.unlock so the owner is captured while the page
							// is still locked.
							lockOwner = page.getLockOwner();
							page.unlock();
							return true;
						} catch (WCMException e) {
							LOG.error(e.getMessage());
						}
					}
				}
			}
		} catch (LoginException e) {
			LOG.error(e.getMessage());
		} finally {
			if (resourceResolver != null && resourceResolver.isLive()) {
				resourceResolver.close();
			}
		}
		
		// Reached when login fails, the path resolves to no page, the page is not locked or
		// unlocking throws.
		return false;
	}
	
	private Page getPageFromPath(String path) {
		Page page = null;
		
		if (resourceResolver != null) {
			Resource pageResource = resourceResolver.getResource(path);
			
			if (pageResource != null) {
				page = pageResource.adaptTo(Page.class);
			}
		}
		
		return page;
	}
	
	/**
	 * Gets the owner of the page last unlocked (if the page was previously locked)
	 *
	 * @return the recorded owner of the page prior to being unlocked
	 * 
	 */
	@Override
	public String getLockOwner() {
		return lockOwner;
	}
	
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // Clears the field only if the unbound factory is the one held, so unbinding an old
        // instance after a new bind leaves the new one in place.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
