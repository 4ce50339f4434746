/*
 * Map entity for a state that links to a page. After the common state fields are filled, it
 * resolves the href property into the url and can replace the title with a dropdown-specific name.
 */
package com.ralvanix.cq.bl.components.usmap.entity;

import com.ralvanix.cq.common.cq.utils.PageUtils;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;

public class USMapLink extends USMapEntity implements USMapEntityEditable{

    private static final String PROP_HREF = "href";
    private static final String MAP_TYPE = "link";
    private static final String MAP_DROPDOWN_NAME = "statenamedropdown";

    @Override
    public void generateMapEntityData(Node entityNode, SlingHttpServletRequest slingRequest, PageContext pageContext, Map<String, String> statesSectorMap) throws RepositoryException {

        // Runs first so that the dropdown name below can override the title set from statename.
        super.generateMapSuperEntityData(entityNode, slingRequest, pageContext, statesSectorMap);

        String href;
        String cleanUrl;
        if (entityNode.hasProperty(PROP_HREF)) {

            href = entityNode.getProperty(PROP_HREF).getString();
            // The raw href goes through PageUtils.getResolvedPath with # as its second argument;
            // without an href property, this method does not set the url.
            cleanUrl = PageUtils.getResolvedPath(href, "#", slingRequest, pageContext);
            this.setUrl(cleanUrl);
        }
        if(entityNode.hasProperty(MAP_DROPDOWN_NAME)){
        		String dropdownStateName = entityNode.getProperty(MAP_DROPDOWN_NAME).getString();
             // A blank dropdown name is ignored, which keeps the statename title and leaves the
             // overwrite flag false.
             if(StringUtils.isNotBlank(dropdownStateName)){
                     this.setTitle(dropdownStateName);
                     this.setOverwriteLinkTitle(true);
             }
        }
    }
    
	@Override
	public String getMapEntityType() {
		return MAP_TYPE;
	}
}
