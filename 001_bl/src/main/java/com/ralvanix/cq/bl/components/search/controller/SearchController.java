/*
 * Forwards the incoming request's query string to an external search page over HTTP GET and
 * returns the response body as text. The base URL comes from a system property, falling back to
 * the built-in one. The query string is appended unchanged, so the base must already end ready for
 * parameters, as the default does with its trailing '?'.
 */
package com.ralvanix.cq.bl.components.search.controller;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for Search Servlet, used to make the call and execute the search
 * based in the specified params.
 */

public class SearchController {

  private static final String AETNA_SEARCH_URL = "http://www.site.example/search/results.aspx?";
  /**
   * Setting (system property) that points the search at another server; the URL above is its
   * default.
   */
  private static final String SEARCH_URL_PROPERTY = "site.search.url";
  private final Logger log = LoggerFactory.getLogger(SearchController.class);

  /**
   * A request with no query string becomes the empty string, so the bare base URL is fetched.
   */
  public String performAetnaSiteSearch(SlingHttpServletRequest request){
    final String queryString =  StringUtils.defaultString(request.getQueryString());    
    return requestAetnaSearch(queryString);
  }
  
  
  private String requestAetnaSearch(String queryString) {
    // Stays empty when the request fails, which the servlet treats as no result.
    String aetnaResponse = "";
    HttpClient client = new HttpClient();
    // The setting is read on every call, so a changed value takes effect on the next search.
    GetMethod method = new GetMethod(System.getProperty(SEARCH_URL_PROPERTY, AETNA_SEARCH_URL) + queryString);
    // Allows up to three retries; false means a request that was already sent in full is not
    // retried.
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

    try {
      int statusCode = client.executeMethod(method);
      // A non-200 status is only logged, and the body is still read and returned.
      if (statusCode != HttpStatus.SC_OK) {
        log.error("Google Site Search failed: " + method.getStatusLine());
      }
      byte[] responseBody = method.getResponseBody();    
      aetnaResponse = new String(responseBody, "UTF-8");
    } catch (HttpException e) {
      log.error("Fatal protocol violation: " + e.getMessage());
    } catch (IOException e) {
      log.error("Fatal transport error: " + e.getMessage());
    } finally {
      // Returns the connection to the client whether or not the call succeeded.
      method.releaseConnection();
    }
    return aetnaResponse;
  }
}
