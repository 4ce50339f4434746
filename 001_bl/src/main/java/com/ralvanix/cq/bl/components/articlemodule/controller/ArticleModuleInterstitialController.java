/*
 * Builds the list of interstitial choices for a page given by path. Entries are appended in a
 * fixed order: one default entry when the page inherits an interstitialWindow reference, then one
 * per child of the extra-interstitials node under the page content node, then one per inherited
 * interstitial path from InterstitialController. The last two sources share one conversion that
 * turns a node's id into a text and an external-prefixed value, and duplicates are not removed.
 */
package com.ralvanix.cq.bl.components.articlemodule.controller;

import com.ralvanix.cq.bl.components.articlemodule.entity.InterstitialReference;
import com.ralvanix.cq.bl.components.interstitial.controller.InterstitialController;
import com.ralvanix.cq.common.cq.utils.NodeUtils;
import com.day.cq.wcm.api.NameConstants;
import com.day.cq.wcm.api.Page;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleModuleInterstitialController{
	
	private static final Logger LOG = LoggerFactory.getLogger(ArticleModuleInterstitialController.class);
	
	private static final String EXTERNAL_CLASS = "external";
	private static final String PROP_ID = "id";
	private static final String STR_BLANK_SPACE = " ";
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	public List<InterstitialReference> getInterstitialsFromPage(String pagePath, ResourceResolver resolver){
		List<InterstitialReference> interstitialReferences = new ArrayList<InterstitialReference>();
		Resource pageResource = resolver.getResource(pagePath);
		
		// An unresolvable path returns an empty list rather than failing.
		if(pageResource != null){
			getDefaultInterstitial(pageResource, interstitialReferences);
			getExtraInterstitial(pageResource, interstitialReferences);
			getInheritedInterstitials(pageResource, interstitialReferences);
		}
		
		return interstitialReferences;
	}
	
	private void getDefaultInterstitial(Resource pageResource, List<InterstitialReference> interstitialReferences){
		final String NODE_INTERSTITIAL_WINDOW = "interstitialWindow";
		final String DEFAULT_TEXT = "Default";
		
		Page currentPage = pageResource.adaptTo(Page.class);
		// Only whether a reference is found matters; the returned path is not used, and the entry
		// always reads Default with value external.
		String inheritedInterstitial = NodeUtils.getInheritedNodeReference(currentPage, NODE_INTERSTITIAL_WINDOW);
		
		if(inheritedInterstitial != null){
			InterstitialReference defaultInterstitial = new InterstitialReference();
			defaultInterstitial.setValue(EXTERNAL_CLASS);
			defaultInterstitial.setText(DEFAULT_TEXT);
			
			interstitialReferences.add(defaultInterstitial);
		}
	}
	
	private void getExtraInterstitial(Resource pageResource, List<InterstitialReference> interstitialReferences){
		final String EXTRA_INTERSTITIAL_PATH = "extra-interstitials";
		
		// Any exception, including a page without a content node, is logged with its stack trace;
		// entries added before it stay in the list.
		try{
			Node pageNode = pageResource.adaptTo(Node.class);
			Node pageContentNode = pageNode.getNode(NameConstants.NN_CONTENT);
			
			if(pageContentNode.hasNode(EXTRA_INTERSTITIAL_PATH)){
				Node extraInterstitialsNode = pageContentNode.getNode(EXTRA_INTERSTITIAL_PATH);
				NodeIterator extraInterstitialIterator = extraInterstitialsNode.getNodes();
				
				while(extraInterstitialIterator.hasNext()){
					InterstitialReference extraInterstitial = nodeToInterstitialReference(extraInterstitialIterator.nextNode());
					
					// Children without an id property are skipped.
					if(extraInterstitial != null){
						interstitialReferences.add(extraInterstitial);
					}
				}
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}
	
	private void getInheritedInterstitials(Resource pageResource, List<InterstitialReference> interstitialReferences){
		Page currentPage = pageResource.adaptTo(Page.class);
		InterstitialController interstitialController = new InterstitialController();
		ResourceResolver resourceResolver = pageResource.getResourceResolver();
		// The controller is created per call, and the order of the paths it returns is kept.
		List<String> inheritedInterstitials = interstitialController.getInheritedInterstitials(currentPage);
		Resource actualInterstitialResource;
		
		for(String inheritedInterstitial : inheritedInterstitials){
			// Paths that no longer resolve are skipped.
			actualInterstitialResource = resourceResolver.getResource(inheritedInterstitial);
			
			if(actualInterstitialResource != null){
				InterstitialReference inheritedReference = nodeToInterstitialReference(actualInterstitialResource.adaptTo(Node.class));
				
				if(inheritedReference != null){
					interstitialReferences.add(inheritedReference);
				}
			}
		}
	}

	/**
	 * Returns null when the node has no id property or reading it fails, so callers add only
	 * non-null results.
	 */
	private InterstitialReference nodeToInterstitialReference(Node interstitialNode){
		
		InterstitialReference extraInterstitial = null;
		
		try {
			if(interstitialNode.hasProperty(PROP_ID)){
				extraInterstitial = new InterstitialReference();
				String actualExtraInterstitialId = interstitialNode.getProperty(PROP_ID).getString();
				
				extraInterstitial.setText(actualExtraInterstitialId);
				// The value joins external and the id with a space, so id promo gives text promo
				// and value external promo.
				extraInterstitial.setValue(EXTERNAL_CLASS+STR_BLANK_SPACE+actualExtraInterstitialId);
			}
		} catch (RepositoryException e) {
			// If reading the id fails, no reference is returned.
			LOG.error(e.getMessage());
			extraInterstitial = null;
		}
		
		return extraInterstitial;
	}
		
}
