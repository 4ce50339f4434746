/*
 * Handles POST requests to /bin/dam/renditions by resolving the asset named in the assetPath
 * parameter, building a crop configuration (with optional rescaling) from further request
 * parameters, and passing both to the renditions management service. doPost drives the flow:
 * getAssetNode turns the path into a JCR node, getRenditionConfiguration parses the numeric
 * parameters, and the service's boolean result chooses between a small JSON success body and a
 * bare 500 status. The OSGi component runtime injects the service through the bind and unbind
 * methods.
 */
package com.ralvanix.cq.dam.servlet;

import com.ralvanix.cq.dam.model.RenditionConfiguration;
import com.ralvanix.cq.dam.service.AetnaRenditionsManagement;

import java.io.IOException;
import java.io.PrintWriter;

import javax.jcr.Node;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(
		label = "DAM Renditions Creation Servlet",
		paths = "/bin/dam/renditions",
		methods = "POST")
public class DamRenditionsCreationServlet extends SlingAllMethodsServlet {
	private static final long serialVersionUID=-5130319134399213054L;

	@Reference
	private AetnaRenditionsManagement aetnaRenditionsManagement;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		final String PARAM_ASSET_PATH = "assetPath";
		final String CONTENT_TYPE_JSON = "application/json";
		final String RESULT_SUCCESS = "{ \"result\" : \"success\" }";

		// Resolving the asset node from the path given in the request
		String assetPath = request.getParameter(PARAM_ASSET_PATH);
		// getAssetNode returns null when no resource exists at assetPath, and that null is passed
		// on to the service as is.
		Node assetNode = getAssetNode(request.getResourceResolver(), assetPath);

		// Parsing request and generating a rendition configuration object
		RenditionConfiguration renditionConfiguration = getRenditionConfiguration(request);

		// Ask the rendition management bundle to generate renditions as requested
		boolean operationResult = aetnaRenditionsManagement.generateAssetRendition(assetNode, renditionConfiguration);

		// On success the content type and status are set and the fixed JSON body is written; on
		// failure only the 500 status is set, so the client gets no body.
		if (operationResult) {
			PrintWriter pw;
			pw = response.getWriter();
			response.setContentType(CONTENT_TYPE_JSON);
			response.setStatus(HttpServletResponse.SC_OK);
			pw.write(RESULT_SUCCESS);
		}else{
		  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns null unless x, y, width and height are all non-blank; for example x=10, y=20,
	 * width=300, height=200 builds a crop configuration from those four integers. A non-numeric
	 * value makes Integer.parseInt throw NumberFormatException, which propagates out of doPost.
	 */
	private RenditionConfiguration getRenditionConfiguration(SlingHttpServletRequest request) {

		final String PARAM_X = "x";
		final String PARAM_Y = "y";
		final String PARAM_WIDTH = "width";
		final String PARAM_HEIGHT = "height";
		final String PARAM_PREFIX = "prefix";
		final String PARAM_RESCALEWIDTH = "rescaleWidth";
		final String PARAM_RESCALEHEIGHT = "rescaleHeight";

		RenditionConfiguration renditionConfiguration = null;

		String x = request.getParameter(PARAM_X);
		String y = request.getParameter(PARAM_Y);
		String width = request.getParameter(PARAM_WIDTH);
		String height = request.getParameter(PARAM_HEIGHT);

		String prefix = request.getParameter(PARAM_PREFIX);

		String rescaleWidth = request.getParameter(PARAM_RESCALEWIDTH);
		String rescaleHeight = request.getParameter(PARAM_RESCALEHEIGHT);

		if ((StringUtils.isNotBlank(x)) && (StringUtils.isNotBlank(y)) && (StringUtils.isNotBlank(width)) && (StringUtils.isNotBlank(height))){

			renditionConfiguration = new RenditionConfiguration(Integer.parseInt(x),
					  Integer.parseInt(y),
					  Integer.parseInt(width),
					  Integer.parseInt(height));

			// The crop values must be non-blank, but this check is only for non-empty, so a
			// whitespace-only prefix is still stored.
			if (prefix != null && StringUtils.isNotEmpty(prefix)){
				renditionConfiguration.setPrefix(prefix);
			}

		}

		// Rescaling attaches only to an existing crop configuration, so rescale parameters sent
		// without the four crop values are ignored; both must be present, e.g. rescaleWidth=150
		// and rescaleHeight=100 turn on post-crop rescaling to 150 by 100.
		if (renditionConfiguration != null && StringUtils.isNotEmpty(rescaleWidth) && StringUtils.isNotEmpty(rescaleHeight)){

			renditionConfiguration.setPostCropRescale(true);
			renditionConfiguration.setRescaleWidth(Integer.parseInt(rescaleWidth));
			renditionConfiguration.setRescaleHeight(Integer.parseInt(rescaleHeight));

		}
		return renditionConfiguration;
	}

	private Node getAssetNode(ResourceResolver resourceResolver, String assetPath) {
		Resource assetResource = resourceResolver.getResource(assetPath);
		if (assetResource != null){
			return assetResource.adaptTo(Node.class);
		}
		return null;
	}

	protected void bindAetnaRenditionsManagement(AetnaRenditionsManagement aetnaRenditionsManagement) {
		this.aetnaRenditionsManagement = aetnaRenditionsManagement;
	}

	/**
	 * Clears the field only if the service being removed is the one currently bound, so unbinding
	 * an older instance does not wipe a newer binding.
	 */
	protected void unbindAetnaRenditionsManagement(AetnaRenditionsManagement aetnaRenditionsManagement) {
		if (this.aetnaRenditionsManagement == aetnaRenditionsManagement) {
			this.aetnaRenditionsManagement = null;
		}
	}
}
