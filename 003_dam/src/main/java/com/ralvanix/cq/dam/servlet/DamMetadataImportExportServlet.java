/*
 * Exports DAM metadata on GET and imports it on POST at /bin/dam/metadata, both through
 * AetnaDamMetadataImportExport and the requesting user's resolver. GET collects the entities under
 * the path parameter and writes them as JSON or as an Excel file, chosen by exportType. POST reads
 * an uploaded file, imports it and redirects to the page named in currentPage with a result query
 * added. Both directions pass the request's scheme, host and non-default port to the helper or
 * exporter.
 */
package com.ralvanix.cq.dam.servlet;

import com.ralvanix.cq.dam.businesslogic.AetnaDamMetadataImportExport;
import com.ralvanix.cq.dam.businesslogic.metadataexport.DamMetadataExport;
import com.ralvanix.cq.dam.businesslogic.metadataexport.impl.ExcelDamMetadataExport;
import com.ralvanix.cq.dam.businesslogic.metadataexport.impl.JsonDamMetadataExport;
import com.ralvanix.cq.dam.model.DamImportExportEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		label = "DAM Metadata Import Export Servlet",
		paths = "/bin/dam/metadata",
		methods = {"GET", "POST"})
public class DamMetadataImportExportServlet extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 3399591186145775858L;

    private static final Logger LOG = LoggerFactory.getLogger(DamMetadataImportExportServlet.class);
    
    private static final String PARAM_PATH = "path";
    private static final String PARAM_EXPORT_TYPE = "exportType";
    private static final String PARAM_FILE = "file";
    private static final String PARAM_CURRENT_PAGE = "currentPage";
    
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	
    // Created in the constructor and shared by all requests that this servlet instance serves.
    private AetnaDamMetadataImportExport aetnaDamMetadataImportExport;
    
    public DamMetadataImportExportServlet() {
    	this.aetnaDamMetadataImportExport = new AetnaDamMetadataImportExport();
    }

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
    	
    	final String JSON_TYPE = "json";
    	final String EXCEL_TYPE = "excel";
    	
    	String path = request.getParameter(PARAM_PATH);
    	String exportType = request.getParameter(PARAM_EXPORT_TYPE);

    	DamMetadataExport damMetadataExport = null;
    	ResourceResolver resourceResolver = request.getResourceResolver();
    	// Entities are gathered before exportType is checked, so an unknown or missing type still
    	// runs the export query but writes nothing to the response.
    	List<DamImportExportEntity> exportEntities = this.aetnaDamMetadataImportExport.exportMetadata(resourceResolver, path);

    	// Only the exact lowercase values json and excel are matched.
    	if (JSON_TYPE.equals(exportType)) {
    		damMetadataExport = new JsonDamMetadataExport();
    	} else if (EXCEL_TYPE.equals(exportType)) {
    		damMetadataExport = new ExcelDamMetadataExport();
    	}

    	if (damMetadataExport != null) {
    		String actualDomain = getDomainFromRequest(request);
    		damMetadataExport.exportMetadata(exportEntities, response, actualDomain);
    	}
    }
    
    // Builds scheme://host, appending the port unless it is 80 or 443
    private String getDomainFromRequest(SlingHttpServletRequest request) {

    	final String COLON = ":";
        String actualDomain = request.getScheme() + COLON + "/" + "/" + request.getServerName();
        int actualPort = request.getServerPort();
		if (actualPort != 80 && actualPort != 443) {
			actualDomain += (COLON + actualPort);
		}
		return actualDomain;
    }
    
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

    	final String RESULT_ERROR = "?result=error";
    	final String RESULT_SUCCESS = "?result=success";
    	
    	RequestParameter fileParameter = request.getRequestParameter(PARAM_FILE);
    	String currentPage = request.getParameter(PARAM_CURRENT_PAGE);
    	
    	ResourceResolver resourceResolver = request.getResourceResolver();
    	// The upload is read from the multipart parameter named file, and its stream goes directly
    	// to importMetadata.
    	InputStream fileInputStream = fileParameter.getInputStream();

    	String actualDomain = getDomainFromRequest(request);
    	boolean importResult = this.aetnaDamMetadataImportExport.importMetadata(resourceResolver, fileInputStream, actualDomain);

    	// The boolean result only selects the redirect query, so no other detail of the import
    	// reaches the user.
    	if (importResult) {
    		// Example: a currentPage of /apps/tool.html becomes /apps/tool.html?result=success.
    		currentPage += RESULT_SUCCESS;
    	} else {
    		currentPage += RESULT_ERROR;
    	}
    	response.sendRedirect(currentPage);
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    // Clears the field only when the departing factory is the bound one, so an unbind that comes
    // after a rebind keeps the newer factory.
    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }
}
