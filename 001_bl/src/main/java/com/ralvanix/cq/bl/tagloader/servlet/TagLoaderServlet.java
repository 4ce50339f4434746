/*
 * Serves GET requests at /bin/tagloader. It passes the tag-title and page-path parameters to
 * TagLoaderController.loadTag and prints a success or error paragraph. A missing parameter is
 * passed on as null. loadTag catches its own exceptions and returns false, so any failure only
 * changes the message text, not the HTTP status.
 */
package com.ralvanix.cq.bl.tagloader.servlet;

import com.ralvanix.cq.bl.tagloader.controller.TagLoaderController;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(
		label = "Tag Loader Servlet",
		paths = "/bin/tagloader",
		methods = "GET")
public class TagLoaderServlet extends SlingAllMethodsServlet {
	private static final long serialVersionUID = -76562291560780877L;

	@Override
	protected void doGet(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws IOException {
		final String SERVLET_CONTENT_TYPE = "text/html";
		final String SERVLET_ENCODING = "utf-8";
		final String HTML_OPEN_TAGS = "<html><body>";
		final String HTML_CLOSE_TAGS = "</body></html>";
		
		TagLoaderController tagLoaderController = new TagLoaderController();
		
		response.setContentType(SERVLET_CONTENT_TYPE);
		response.setCharacterEncoding(SERVLET_ENCODING);

		PrintWriter pw = response.getWriter();
		boolean operationResult = tagLoaderController.loadTag(request.getResourceResolver(), 
				request.getParameter("tag-title"), 
				request.getParameter("page-path"));

		pw.print(HTML_OPEN_TAGS);
		// Only the boolean result is shown; the cause of a failure is written to the controller's
		// log.
		if (operationResult) {
			pw.print("<p>The operation was done successfully</p>");
		} else {
			pw.print("<p>There was an error loading the tag</p>");
		}
		pw.print(HTML_CLOSE_TAGS);
		pw.flush();
		pw.close();
	}
}
