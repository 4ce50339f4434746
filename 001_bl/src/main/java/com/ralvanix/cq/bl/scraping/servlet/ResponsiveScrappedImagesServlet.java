/*
 * Serves GET requests at /bin/scraping/images. It reads an optional root parameter and asks
 * ResponsiveScrappedImagesController for the mapped image paths under that root. It then writes a
 * UTF-8 HTML page with one img tag per path. The controller logs errors and returns an empty list,
 * so a failed search still yields an empty html/body page and not an error status.
 */
package com.ralvanix.cq.bl.scraping.servlet;

import com.ralvanix.cq.bl.scraping.controller.ResponsiveScrappedImagesController;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(
		label = "Responsive Scrapped Images Servlet",
		paths = "/bin/scraping/images",
		methods = "GET")
public class ResponsiveScrappedImagesServlet extends SlingAllMethodsServlet {
	private static final long serialVersionUID = 1302674085371145013L;

	// STATIC CONTENT
	private static final String HTML_IMG_OPEN_TAG = "<img src=\"";
	/**
	 * Closes the src attribute's quote and self-closes the tag.
	 */
	private static final String HTML_IMG_CLOSE_TAG = "\" />";

	@Override
	protected void doGet(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws IOException {

		final String SERVLET_CONTENT_TYPE = "text/html";
		final String SERVLET_ENCODING = "utf-8";
		final String HTML_OPEN_TAGS = "<html><body>";
		final String HTML_CLOSE_TAGS = "</body></html>";
		ResponsiveScrappedImagesController responsiveScrappedImagesController = new ResponsiveScrappedImagesController();
		// Retrieving Images data
		response.setContentType(SERVLET_CONTENT_TYPE);
		response.setCharacterEncoding(SERVLET_ENCODING);
		PrintWriter pw = response.getWriter();
		// The root is resolved before the search, so an absent or empty parameter still searches
		// the default tree.
		String contentRoot = getContentRoot(request);
		List<String> scrappedImages = responsiveScrappedImagesController
				.generateResponsiveScrappedImages(request, contentRoot);

		// Generating response
		pw.print(HTML_OPEN_TAGS);
		// Tags come out in the list's order, which follows the query result order.
		for (String scrappedImage : scrappedImages) {
			printImageTag(pw, scrappedImage);
		}
		pw.print(HTML_CLOSE_TAGS);
		pw.flush();
		pw.close();
	}

	/**
	 * Checks for a content root parameter and if it is not set then the default
	 * /content/aetna is chosen.
	 * 
	 * @param request
	 * @return the content root
	 */
	private String getContentRoot(SlingHttpServletRequest request) {
		final String PARAM_CONTENT_ROOT = "root";
		final String AETNA_CONTENT_ROOT = "/content/aetna";

		String contentRoot = request.getParameter(PARAM_CONTENT_ROOT);
		// isEmpty is true for both null and "", so "?root=" also falls back; a value of spaces is
		// not empty and is passed through.
		if (StringUtils.isEmpty(contentRoot)) {
			contentRoot = AETNA_CONTENT_ROOT;
		}
		return contentRoot;
	}

	/**
	 * prints an Html image tag into the output stream
	 * 
	 * @param pw
	 * @param imageSrc
	 */
	private void printImageTag(PrintWriter pw, String imageSrc) {
		// Escaping keeps a path with a quote or ampersand inside the attribute, so a&b.png is
		// written as a&amp;b.png.
		pw.print(HTML_IMG_OPEN_TAG + StringEscapeUtils.escapeHtml(imageSrc) + HTML_IMG_CLOSE_TAG);
	}
}
