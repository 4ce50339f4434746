/*
 * Answers GET requests on /bin/search by passing the request to a new SearchController and writing
 * the fetched text to the response as UTF-8 XML.
 */
package com.ralvanix.cq.bl.components.search.servlet;

import com.ralvanix.cq.bl.components.search.controller.SearchController;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

/**
 * Servlet that forwards the search query to the site search and writes back
 * its response.
 */

@SlingServlet(
		label = "Search Servlet",
		paths = "/bin/search",
		methods = "GET")
public class SearchServlet extends SlingAllMethodsServlet {

  private static final String RESPONSE_CONTENT_TYPE = "text/xml";
  private static final String RESPONSE_CHARACTER_ENCODING = "utf-8";
  private static final long serialVersionUID = 1022876357464504315L;

  protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
      throws ServletException, IOException {

    SearchController searchController = new SearchController();

    // Type and encoding are set before getWriter, because the writer's encoding is fixed once it
    // is obtained.
    response.setContentType(RESPONSE_CONTENT_TYPE);
    response.setCharacterEncoding(RESPONSE_CHARACTER_ENCODING);    
    PrintWriter pw = response.getWriter();
    String aetnaResponse = searchController.performAetnaSiteSearch(request);
    // An empty result, as after a failed search, leaves the body empty while the XML content type
    // is still sent.
    if(!aetnaResponse.equals("")){
      pw.write(aetnaResponse);  	
    }
    
    pw.flush();
    pw.close();

  }

}
