package com.ralvanix.cq.bl.components.articlemodule.servlet;

import com.ralvanix.cq.bl.components.articlemodule.controller.ArticleModuleInterstitialController;
import com.ralvanix.cq.bl.components.articlemodule.entity.InterstitialReference;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;

/**
 * 
 * Returns the list of new-pattern Interstitials that are available in the
 * current page.
 * 
 */
@SlingServlet(
		label = "Article Module Interstitial Servlet",
		paths = "/bin/articlemodule/interstitials",
		methods = "GET")
public class ArticleModuleInterstitialServlet extends SlingSafeMethodsServlet {

	private static final long serialVersionUID = -3315624656510681468L;

	/**
	 * 
	 * Handles the GET requests that gets the interstitial reference list asociated to
	 * the page specified in the page parameter.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@Override
	protected void doGet(final SlingHttpServletRequest request,
			final SlingHttpServletResponse response) throws IOException {
		// The page path is read from this request parameter and passed through cleanPagePath, so
		// it must be present.
		final String PARAM_PAGE_PATH = "page";
		final String SERVLET_CONTENT_TYPE = "application/json";
		final String SERVLET_ENCODING = "utf-8";

		StringBuilder interstitialJsonOptions = new StringBuilder();

		response.setContentType(SERVLET_CONTENT_TYPE);
		response.setCharacterEncoding(SERVLET_ENCODING);
		PrintWriter pw = response.getWriter();

		ArticleModuleInterstitialController articleModuleInterstitialController = new ArticleModuleInterstitialController();
		ResourceResolver resolver = request.getResourceResolver();
		String pagePath = cleanPagePath(request.getParameter(PARAM_PAGE_PATH));
		List<InterstitialReference> interstitialReferences = articleModuleInterstitialController
				.getInterstitialsFromPage(pagePath, resolver);

		interstitialJsonOptions.append("[");
		// The "None" option is added only when the page has at least one interstitial, so a page
		// without any returns just [].
		if (interstitialReferences.size() > 0) {
			interstitialJsonOptions.append(getDefaultOptionInterstitialReference());
			for (InterstitialReference reference : interstitialReferences) {
				interstitialJsonOptions.append(",");
				interstitialJsonOptions
						.append(getJsonFromInterstitialReference(reference));
			}
		}
		
		interstitialJsonOptions.append("]");

		pw.write(interstitialJsonOptions.toString());
		pw.flush();
		// The writer is flushed and closed here, so nothing may be written to the response after
		// this point.
		pw.close();
	}

	/**
	 * Returns the JSON string of the first selectable option
	 * @return
	 */
	private String getDefaultOptionInterstitialReference() {
		InterstitialReference reference = new InterstitialReference();
		reference.setText("None");
		reference.setValue("");
		
		return getJsonFromInterstitialReference(reference);
	}

	/**
	 * Returns the JSON string of the current InterstitialReference entity
	 * 
	 * @param reference
	 * @return
	 */
	private String getJsonFromInterstitialReference(
			InterstitialReference reference) {
		StringBuilder resultBuilder = new StringBuilder();

		resultBuilder.append("{");
		resultBuilder.append("\"text\":");
		resultBuilder.append("\"");
		resultBuilder.append(escapeJson(reference.getText()));
		resultBuilder.append("\",");
		resultBuilder.append("\"qtip\":");
		resultBuilder.append("\"");
		// The qtip repeats the text so the tooltip shows the same label as the option.
		resultBuilder.append(escapeJson(reference.getText()));
		resultBuilder.append("\",");
		resultBuilder.append("\"value\":");
		resultBuilder.append("\"");
		resultBuilder.append(escapeJson(reference.getValue()));
		resultBuilder.append("\"");
		resultBuilder.append("}");

		return resultBuilder.toString();
	}

	/**
	 * Escapes backslashes and double quotes so the value can be placed inside a
	 * JSON string literal.
	 * 
	 * @param value
	 * @return
	 */
	private String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped before quotes; in the other order, the backslash added before
		// each quote would be doubled again. Example: a"b\c becomes a\"b\\c. A null value comes
		// back as null, and StringBuilder.append writes that as the text null.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Removes the html extension, or else the jcr:content suffix, from the
	 * pagePath.
	 * 
	 * @param pagePath
	 * @return
	 */
	private String cleanPagePath(String pagePath) {
		final String HTML_EXTENSION = ".html";
		final String JCR_CONTENT = "/jcr:content";

		// Every ".html" in the path is removed, and then the jcr:content part.
		// Example: /content/site/page.html becomes /content/site/page, and
		// /content/site/page/jcr:content/par.html becomes /content/site/page.
		if (pagePath.contains(HTML_EXTENSION)) {
			pagePath = pagePath.replace(HTML_EXTENSION, "");
		}
		if (pagePath.contains(JCR_CONTENT)) {
			return pagePath.substring(0, pagePath.indexOf(JCR_CONTENT));
		}

		return pagePath;
	}
}
