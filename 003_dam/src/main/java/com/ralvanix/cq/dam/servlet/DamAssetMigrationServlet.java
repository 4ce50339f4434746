/*
 * Runs an asset migration on GET to /bin/dam/migration and reports each migrated asset as an HTML
 * table row. The source path, destination path and move flag come from request parameters. They go
 * to AetnaDamMigration together with the requesting user's resource resolver, so the migration
 * runs with that user's rights. Each returned record becomes a numbered row with the old path, the
 * new path and the list of references adjusted for it. Any exception sets status 500 and is
 * logged.
 */
package com.ralvanix.cq.dam.servlet;

import com.ralvanix.cq.dam.businesslogic.AetnaDamMigration;
import com.ralvanix.cq.dam.model.DamMigrationRecord;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		label = "DAM Asset Migration Servlet",
		paths = "/bin/dam/migration",
		methods = "GET")
public class DamAssetMigrationServlet extends SlingSafeMethodsServlet {

	private static final long serialVersionUID = -7241588586875746411L;

	private static final Logger LOG = LoggerFactory.getLogger(DamAssetMigrationServlet.class);
	
    private static final String PARAM_ASSETS_PATH = "assets-path";
    private static final String PARAM_DESTINATION_PATH = "destination-path";
    private static final String PARAM_MOVE = "move";
    private static final String CONTENT_TYPE_HTML = "text/html";
    
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
    	String assetsPath = request.getParameter(PARAM_ASSETS_PATH);
    	String destinationPath = request.getParameter(PARAM_DESTINATION_PATH);
    	// parseBoolean yields true only for the text true in any letter case, and an absent
    	// parameter or any other value means false.
    	boolean moveAssets = Boolean.parseBoolean(request.getParameter(PARAM_MOVE));
    	
    	// The writer is fetched before the try, so the catch block works on the same response
    	// object.
    	PrintWriter pw = response.getWriter();
        try {
		
        	// The caller's own resolver is used instead of the injected factory, and it is left
        	// for Sling to close.
        	ResourceResolver resourceResolver = request.getResourceResolver();
        	AetnaDamMigration aetnaDamMigration = new AetnaDamMigration();
			// The whole migration finishes before any output is written, so a failure during it
			// produces no partial table.
			List<DamMigrationRecord> migratedAssets = aetnaDamMigration.migrateAssets(resourceResolver, assetsPath, destinationPath, moveAssets);
        
        	// Row numbers start at 1 and rise by one for each record.
        	int index = 1;
        	
        	response.setContentType(CONTENT_TYPE_HTML);
			pw.append("<html><body>");
			pw.append("<table>");
			
			pw.append("<thead>");
			pw.append("<tr>");
			pw.append("<th>#</th>");
			pw.append("<th>Old Asset Path</th>");
			pw.append("<th>New Asset Path</th>");
			pw.append("<th>Adjusted references</th>");
	    	for (DamMigrationRecord damMigrationRecord : migratedAssets) {	    		
	    		writeMigrationRecord(pw, damMigrationRecord, index++);
			}
			pw.append("</tr>");
			pw.append("</thead>");
			
			pw.append("</thead>");
			pw.append("</table>");
			pw.append("</body></html>");
        	
			pw.flush();
			pw.close();
			
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Only the status code and the log entry report the failure, and no error text is
            // written to the body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Writes one row whose last cell holds a bulleted list of adjusted references, with no list
     * items when the record has none.
     */
    private void writeMigrationRecord(PrintWriter pw, DamMigrationRecord damMigrationRecord, int index) {
    	pw.append("<tr>");
		pw.append("<td>" + index + "</td>");
		pw.append("<td>" + damMigrationRecord.getOldAssetPath() + "</td>");
		pw.append("<td>" + damMigrationRecord.getNewAssetPath() + "</td>");
		pw.append("<td><ul>");
		
		for (String adjustedReference : damMigrationRecord.getAdjustedReferences()) {
			pw.append("<li>" + adjustedReference + "</li>");
		}
		pw.append("</ul></td>");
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
