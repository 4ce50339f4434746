/*
 * Answers GET on /bin/dam/tags with an HTML table of the tags found below each namespace or tag
 * named in the comma-separated paths parameter. An administrative resolver supplies the
 * TagManager, and each path is resolved. For each path that resolves, all of its sub-tags are
 * written as rows showing title and tag ID. Paths that do not resolve add no rows, and the
 * resolver is closed in finally.
 */
package com.ralvanix.cq.dam.servlet;

import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		label = "DAM Tags Servlet",
		paths = "/bin/dam/tags",
		methods = "GET")
public class AetnaTagsServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 7653572578831130181L;

	private static final Logger LOG = LoggerFactory.getLogger(AetnaTagsServlet.class);
	
    private static final String PARAM_PATHS = "paths";
    private static final String CONTENT_TYPE_HTML = "text/html";
    
	@Reference
	private ResourceResolverFactory resourceResolverFactory;

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		ResourceResolver resourceResolver = null;
		try {

			// Only LoginException is caught, so an IOException from the writer propagates after
			// the resolver is closed in finally.
			resourceResolver = this.resourceResolverFactory.getAdministrativeResourceResolver(null);
			TagManager tagManager = resourceResolver.adaptTo(TagManager.class);
			
	    	// A missing parameter becomes an empty string rather than null, so split cannot throw.
	    	// For example, a,b gives the two paths a and b.
	    	String[] paths = StringUtils.defaultString(request.getParameter(PARAM_PATHS)).split(",");
	    	
	    	PrintWriter pw = response.getWriter();
	    	response.setContentType(CONTENT_TYPE_HTML);
	    	pw.append("<html><body>");
			pw.append("<table border=\"1\">");
			
			pw.append("<thead>");
			pw.append("<tr>");
			pw.append("<th>Tag Name</th>");
			pw.append("<th>Tag Path For Import</th>");
			
	    	for (String namespacePath : paths) {

				Tag actualTag = tagManager.resolve(namespacePath);
				
				if (actualTag != null) {
	
					// listAllSubTags walks the whole subtree below the tag, so nested tags each
					// get their own row.
					Iterator<Tag> childrenTags = actualTag.listAllSubTags();
					
					while (childrenTags.hasNext()) {
						    	  
				    	  Tag childTag = childrenTags.next();
				    	  writeTagRecord(pw, childTag);
				    	  
				      }
			    }
	    	}
			pw.append("</tr>");
			pw.append("</thead>");
			
			pw.append("</thead>");
			pw.append("</table>");
			pw.append("</body></html>");
	    	pw.flush();
	    	pw.close();
			
		} catch (LoginException e) {
	        LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}
	}
	
	private void writeTagRecord(PrintWriter pw, Tag tag) {
		
		pw.append("<tr>");
		pw.append("<td>" + tag.getTitle() + "</td>");
		// The second column carries the tag ID, the form this table offers as the path to use for
		// import.
		pw.append("<td>" + tag.getTagID() + "</td>");
		pw.append("</tr>");
	}
	
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    /**
     * Clears the field only when the departing factory is the bound one, so an unbind that comes
     * after a rebind keeps the newer factory.
     */
    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }
}
