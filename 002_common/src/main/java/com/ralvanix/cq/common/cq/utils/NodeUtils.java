package com.ralvanix.cq.common.cq.utils;

import com.day.cq.commons.inherit.HierarchyNodeInheritanceValueMap;
import com.day.cq.commons.inherit.InheritanceValueMap;
import com.day.cq.wcm.api.Page;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Utility class for Nodes.
 * 
 */
public final class NodeUtils {

  private NodeUtils() {
  }

  /**
   * Return the resource path of a specified node for the given resource name
   * 
   * @param currentPage
   * @param resourceName
   * @return
   */
  public static String getInheritedNodeReference(Page currentPage, String resourceName) {
    // Walks up from the given page through its ancestors. The first page whose content holds
    // resourceName wins, and null comes back if none does up to the root.
    Page actualPage = currentPage;
    while (actualPage != null) {
      Resource contentResource = actualPage.getContentResource(resourceName);
      if (contentResource != null) {
        return contentResource.getPath();
      }
      actualPage = actualPage.getParent();
    }
    return null;
  }

  /**
   * Return the specified property value of the given resource
   * 
   * @param resource
   * @param propertyName
   * @param defaultValue
   * @return
   */
  public static String getInheritedProperty(Resource resource, String propertyName, String defaultValue) {
    // Looks on this resource first, then on the same relative path in ancestor pages, before
    // falling back to the default.
    InheritanceValueMap hierarchicalDialogProperties = new HierarchyNodeInheritanceValueMap(resource);
    return hierarchicalDialogProperties.getInherited(propertyName, defaultValue);
  }

  /**
   * Return the specified property value of the given resource
   * 
   * @param resource
   * @param propertyName
   * @param clazz
   * @return
   */
  public static <T> T getInheritedProperty(Resource resource, String propertyName, Class<T> clazz) {
    InheritanceValueMap hierarchicalDialogProperties = new HierarchyNodeInheritanceValueMap(resource);
    return hierarchicalDialogProperties.getInherited(propertyName, clazz);
  }

  /**
   * Return the specified resolved property value of the given resource
   * 
   * @param resource
   * @param propertyName
   * @param defaultValue
   * @param slingRequest
   * @param pageContext
   * @return
   */
  public static String getInheritedResolvedPathProperty(Resource resource, String propertyName, String defaultValue,
      SlingHttpServletRequest slingRequest, PageContext pageContext) {
    String inheritedPath = NodeUtils.getInheritedProperty(resource, propertyName, defaultValue);
    // The default is returned as it is. An inherited value equal to the default is also left
    // unresolved, and only other values go through path resolution.
    if (inheritedPath.equals(defaultValue)) {
      return inheritedPath;
    } else {
      return PageUtils.getResolvedPath(inheritedPath, "", slingRequest, pageContext);
    }
  }

  /**
   * Get the resource page from a resource string
   * 
   * @param resourcePath
   * @return
   */
  public static String getResourcePage(String resourcePath) {
    String result = null;
    // For example, "/content/site/page/jcr:content/par" splits into "/content/site/page/" and
    // "/par". Dropping the trailing slash, if any, and appending gives "/content/site/page.html".
    String[] resourcePathDivision = resourcePath.split("jcr:content");
    String resultPath = StringUtils.removeEnd(resourcePathDivision[0], "/");
    if (resourcePathDivision.length > 0) {
      result = resultPath + ".html";
    }
    return result;
  }

  /**
   * Return if the node has children
   * 
   * @param node
   * @param relativeChildrenPath
   * @return boolean
   */
  public static boolean nodeHasChildrenNodes(Node node, String relativeChildrenPath) {
    try {
      // A null node, a missing relative path and repository errors all give false.
      if (node != null && node.hasNode(relativeChildrenPath)) {
        Node relativeNode = node.getNode(relativeChildrenPath);
        return relativeNode.hasNodes();
      }
      return false;
    } catch (PathNotFoundException e) {
        return false;
    } catch (RepositoryException e) {
        return false;
    }
  }

  /**
   * Get a node based on a resourceResolver
   * 
   * @param resourceResolver
   * @param nodePath
   * @return Node
   */
  public static Node getNode(ResourceResolver resourceResolver, String nodePath) {
    Resource resource = resourceResolver.getResource(nodePath);
    Node resultNode = null;
    if (resource != null) {
      resultNode = resource.adaptTo(Node.class);
    }
    return resultNode;
  }

  /**
   * Returns a JCR Binary Data given a node and its content
   * 
   * @param node
   * @param content
   * @return Binary
   */
  public static Binary getBinaryData(Node node, byte[] content) {
    try {
      Session session = node.getSession();
      ValueFactory valueFactory = session.getValueFactory();
      // Any failure, including getting the session, yields null rather than an exception.
      InputStream inputStream = new ByteArrayInputStream(content);
      return valueFactory.createBinary(inputStream);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Deletes a the children nodes of a Root node passed by parameter
   * 
   * @param rootNode
   * @return boolean
   */
  public static boolean deleteChildrenNodes(Node rootNode) {
    boolean result = false;
    try {
      // Removals are persisted by one save after the loop. With no children nothing is saved and
      // the result is still true.
      if (rootNode.hasNodes()) {
        NodeIterator childrenIterator = rootNode.getNodes();
        while (childrenIterator.hasNext()) {
          Node childNode = childrenIterator.nextNode();
          childNode.remove();
        }
        rootNode.getSession().save();
      }
      result = true;
    } catch (Exception e) {
      // Removals already made before the failure stay unsaved in the session.
      result = false;
    }
    return result;
  }
}
