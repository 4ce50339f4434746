package com.ralvanix.cq.common.cq.utils;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;

/**
 * Utility class for Pages' paths.
 * 
 */
public final class PageUtils {

  private PageUtils() {
  }

  /**
   * Resolves a path for a link: a blank path gives the default, a repository path is mapped and
   * gets ".html" when it has no extension, and any other url is returned as it is.
   * 
   * @param path
   * @param defaultPath
   * @param request
   * @param pageContext
   * @return
   */
  public static String getResolvedPath(String path, String defaultPath, SlingHttpServletRequest request,
      PageContext pageContext) {
    if (StringUtils.isBlank(path)) {
      return defaultPath;
    }
    if (!path.startsWith("/")) {
      return path;
    }
    // An #anchor or ?query is kept apart and put back at the end.
    int suffixIndex = StringUtils.indexOfAny(path, "#?");
    String suffix = suffixIndex < 0 ? "" : path.substring(suffixIndex);
    String resolvedPath = suffixIndex < 0 ? path : path.substring(0, suffixIndex);
    if (StringUtils.substringAfterLast(resolvedPath, "/").indexOf('.') < 0) {
      resolvedPath += ".html";
    }
    return request.getResourceResolver().map(request, resolvedPath) + suffix;
  }

  /**
   * Returns the absolute url of a repository path: the request's scheme://host[:port] followed by
   * the mapped path.
   * 
   * @param path
   * @param request
   * @return
   */
  public static String getMappedAbsoutePath(String path, SlingHttpServletRequest request) {
    String domain = request.getScheme() + "://" + request.getServerName();
    int port = request.getServerPort();
    if (port != 80 && port != 443) {
      domain += ":" + port;
    }
    return domain + request.getResourceResolver().map(request, path);
  }
}
