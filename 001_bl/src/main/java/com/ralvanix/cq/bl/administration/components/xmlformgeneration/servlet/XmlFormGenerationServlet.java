/*
 * Handles a POST that uploads a file, turns it into either zip-codes-per-market entries or the
 * bytes of one XML file through XmlFormGenerationController, stores the result through
 * XmlFormPersistanceController, then redirects back to the caller. The request parameters fill an
 * XmlFormGenerationConfiguration, and its validity check decides whether any processing happens.
 * The controller instance has to outlive processFile, because its actual form type chooses where
 * the XML is stored. The outcome reaches the browser only as a result=success or result=error
 * query parameter on the redirect.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.servlet;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.controller.XmlFormGenerationController;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.XmlFormGenerationConfiguration;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.ZipsPerMarketEntry;
import com.ralvanix.cq.bl.administration.components.xmlformpersistance.controller.XmlFormPersistanceController;

import java.io.IOException;
import java.util.List;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		label = "XML Form Generation Servlet",
		paths = "/bin/xmlformgeneration",
		methods = "POST")
public class XmlFormGenerationServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = -5578221990470823282L;
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	// CONSTANTS
	private static final String SERVLET_ENCODING = "utf-8";
	/**
	 * Multipart parameter carrying the upload; only its file name and input stream are read.
	 */
	private static final String PARAM_FILE = "file";
	/**
	 * The value "zip-codes-per-market" selects the market branch; any other value goes to
	 * processFile.
	 */
	private static final String PARAM_FILE_TYPE = "fileType";
	private static final String PARAM_SHEET_INDEXES = "sheetIndexes";
	/**
	 * Page path to return to; it is used only when isLocalPath accepts it.
	 */
	private static final String PARAM_CURRENT_PAGE = "currentPage";
	
	/**
	 * Stored and cleared by the bind and unbind methods; doPost never reads it.
	 */
	@Reference
	private SlingRepository repository;

	@Reference
	private ResourceResolverFactory resourceResolverFactory;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		XmlFormGenerationConfiguration xmlFormGenerationConfiguration = new XmlFormGenerationConfiguration();
		XmlFormGenerationController xmlFormGenerationController = new XmlFormGenerationController();
		// At most one of these two results is filled, depending on the file type; both stay null
		// if the configuration is invalid or reading fails.
		byte[] resultDownloadFile = null;
		List<ZipsPerMarketEntry> zipsPerMarket = null;
		RequestParameter fileParameter = request.getRequestParameter(PARAM_FILE);
		String currentPage = request.getParameter(PARAM_CURRENT_PAGE);
		// Starts with "?" so that the result pair appended later forms the query string.
		String paramResult = "?";

		response.setCharacterEncoding(SERVLET_ENCODING);

		// Only the file name goes in before validation; the stream is attached after the
		// configuration has passed isConfigurationValid.
		xmlFormGenerationConfiguration.setFile(fileParameter != null ? fileParameter.getFileName() : null);
		xmlFormGenerationConfiguration.setFileType(request.getParameter(PARAM_FILE_TYPE));
		xmlFormGenerationConfiguration.setSheetIndexes(request.getParameter(PARAM_SHEET_INDEXES));

		if (xmlFormGenerationConfiguration.isConfigurationValid()) {
			try {
				xmlFormGenerationConfiguration.setFileInputStream(fileParameter.getInputStream());

				// Zip-codes-per-market uploads yield a list of entries to be stored as nodes,
				// while every other type yields XML bytes.
				if (xmlFormGenerationConfiguration.getFileType().equals("zip-codes-per-market")) {
					zipsPerMarket = xmlFormGenerationController
							.processZipCodesPerMarketFile(xmlFormGenerationConfiguration);
				} else {
					resultDownloadFile = xmlFormGenerationController.processFile(xmlFormGenerationConfiguration);
				}

			} catch (IOException e) {
				// An IOException is only logged; both results stay null, so the request ends with
				// result=error.
				log.error(e.getMessage(), e);
			}
		}

		// Empty output counts as failure: a zero-length array or an empty list leads to
		// result=error without touching the repository.
		if (((resultDownloadFile != null) && (resultDownloadFile.length != 0))
				|| ((zipsPerMarket != null) && (zipsPerMarket.size() != 0))) {
			XmlFormPersistanceController xmlFormPersistanceController = new XmlFormPersistanceController();
			boolean persisted;

			if (xmlFormGenerationConfiguration.getFileType().equals("zip-codes-per-market")) {
				persisted = xmlFormPersistanceController.persistZipsPerMarketFile(this.resourceResolverFactory, zipsPerMarket);
			} else {
				// The form type is read from the same controller that ran processFile, and it
				// decides the target path.
				persisted = xmlFormPersistanceController.persistXmlToolFile(this.resourceResolverFactory, resultDownloadFile,
						xmlFormGenerationController.getActualXmlFormType());
			}

			paramResult += persisted ? "result=success" : "result=error";
		}else{
			paramResult += "result=error";
		}

		// Falls back to the context root when currentPage is missing or rejected; for example,
		// "//other" becomes the context path plus "/?result=error".
		String redirectTarget = isLocalPath(currentPage) ? currentPage : request.getContextPath() + "/";
		response.sendRedirect(redirectTarget + paramResult);
	}

	/**
	 * Accepts only a path that starts with exactly one slash and contains no backslash, control or
	 * whitespace character. For example, "/a/page.html" passes, while "//x", "x/y" and "/a b"
	 * fail, which rules out protocol-relative and scheme-prefixed targets.
	 */
	private static boolean isLocalPath(String path) {
		if (path == null || !path.startsWith("/") || path.startsWith("//")) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '\\' || Character.isISOControl(c) || Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		// Clears the field only when the instance being unbound is the one held, so a late unbind
		// of an older reference keeps a newer one.
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}

	protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		if (this.resourceResolverFactory == resourceResolverFactory) {
			this.resourceResolverFactory = null;
		}
	}
}
