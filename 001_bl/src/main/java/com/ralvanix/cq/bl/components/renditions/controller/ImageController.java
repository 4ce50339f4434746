package com.ralvanix.cq.bl.components.renditions.controller;

import com.day.cq.wcm.api.Page;

import javax.jcr.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles image operations. It's intended to be used as an auxiliary class for
 * image: JCR Model Image components. All the logic regarding to Image related
 * components should go here.
 */
public class ImageController {

  private static final Logger LOG = LoggerFactory.getLogger(ImageController.class);

  private static final String MOBILE_SIZE = "767.350";

  /**
   * Allows to get the rendition dimensions (in pixels) for an image component
   * used as a Licensed Image (listGrid) based on the container were this
   * component has been dropped. These sizes are attached to the data attributes
   * of the image tags in the HTML.
   * <p>
   * For example: If the component has been dropped in a container for 4
   * columns, this method will return the rendition sizes: 300.216
   * 
   * @param image The image which the rendition sized are being requested
   * @param page The page were the image is located
   * @return String[] array with the desktop and mobile rendition sizes
   *         (width.height), followed by a prefix for HTML Form Tool pages
   */
  public String[] getImageRenditionSizes(Node image, Page page) {
    String[] renditions = null;
    // Checks image placed inside a column layout container
    renditions = checkColumnLayoutContainer(image);
    // Checks image placed inside a 2 column article page
    if (renditions == null) {
      renditions = checkColumn1ArticlePageContainer(page);
    }
    // Checks image placed inside a 2 column layout for health content
    if (renditions == null) {
      renditions = check2ColumnLayoutHCContainer(image);
    }
    // Checks image placed inside a HTML Form Tool page
    if (renditions == null) {
      renditions = checkHtmlFormToolPage(page);
    }
    // If the none of the above cases is true then a set of default renditions
    // are applied
    if (renditions == null) {
      renditions = getDefaultImageRenditions();
    }
    return renditions;
  }

  /**
   * Checks if an image has been dropped whithin a columnLayout container and
   * returns its rendition sizes in pixels. In other case, returns null
   * 
   * @see ImageController#getImageRenditionSizes(Node, Page)
   * @param image
   * @return If the image has been droppend within a columnLayout container then
   *         returns an array with its rendition sizes. In other case, return
   *         null
   */
  private String[] checkColumnLayoutContainer(Node image) {
    // Resource type of the columnLayout container
    final String RESOURCE_TYPE_COLUMN_LAYOUT = "columnLayout";
    // Property of the column layout container that indicates its layout
    final String PROPERTY_LAYOUT = "layout";

    String[] renditions = null;

    try {
      Node columnLayout = image.getParent().getParent();

      if (columnLayout.getProperty("sling:resourceType").getString().endsWith(RESOURCE_TYPE_COLUMN_LAYOUT)) {
        
        renditions = new String[2];
        
        if(columnLayout.hasProperty(PROPERTY_LAYOUT)){

          // Rendition sizes for the image cases based on its layout
          // distribution
          final String LAYOUT_2      = "2";
          final String LAYOUT_3      = "3";
          final String LAYOUT_4      = "4";
  
          final String DESKTOP_SIZE_LAYOUT_2 = "600.384";
          final String DESKTOP_SIZE_LAYOUT_3 = "400.216";
          final String DESKTOP_SIZE_LAYOUT_4 = "300.216";
  
          String layout = columnLayout.getProperty(PROPERTY_LAYOUT).getString();
          
          if (layout.equals(LAYOUT_2)) {
            renditions[0] = DESKTOP_SIZE_LAYOUT_2;
          } else if (layout.equals(LAYOUT_3)) {
            renditions[0] = DESKTOP_SIZE_LAYOUT_3;
          } else if (layout.equals(LAYOUT_4)) {
            renditions[0] = DESKTOP_SIZE_LAYOUT_4;
          }
          
          // The rendition size for tablet and mobile are always the same 
          renditions[1] = MOBILE_SIZE;
        }
      }
    } catch (Exception exception) {
      LOG.error(exception.getMessage(), exception);
    }

    // A container without a known layout gives no desktop size, and so no renditions of its own.
    return (renditions != null && renditions[0] != null) ? renditions : null;
  }

  /**
   * Checks if the current page is a "2 column page" template article, in which
   * case returns the rendition sizes corresponding for Large Licensed Images
   * (height is not limited). In other case, returns null.
   * 
   * @see ImageController#getImageRenditionSizes(Node, Page)
   * @param page
   */
  private String[] checkColumn1ArticlePageContainer(Page page) {

    final String TEMPLATE_PATH_ARTICLE_PAGE = "2-column-page";

    String[] renditions = null;

    String pageTemplatePath = page.getProperties().get("cq:template", "");

    if (pageTemplatePath.endsWith(TEMPLATE_PATH_ARTICLE_PAGE)) {
      final String DESKTOP_SIZE_ARTICLE_IMAGE = "640.384";
    
      renditions = new String[2];
      
      renditions[0] = DESKTOP_SIZE_ARTICLE_IMAGE;
      
      renditions[1] = MOBILE_SIZE;
    }

    return renditions;
  }

  /**
   * Checks if an image has been dropped whithin a "2 column layout" container
   * and returns its rendition sizes in pixels. In other case, returns null
   * 
   * @see ImageController#getImageRenditionSizes(Node, Page)
   * @param image
   */
  private String[] check2ColumnLayoutHCContainer(Node image) {
    // Resource type of the twoColumnLayout container
    final String RESOURCE_TYPE_COLUMN_LAYOUT = "twoColumnLayout";

    String[] renditions = null;

    try {
      Node twoColumnLayout = image.getParent().getParent();

      if (twoColumnLayout.getProperty("sling:resourceType").getString().endsWith(RESOURCE_TYPE_COLUMN_LAYOUT)) {

        final String DESKTOP_SIZE = "400.216";
        
        renditions = new String[2];
       
        renditions[0] = DESKTOP_SIZE;
       
        renditions[1] = MOBILE_SIZE;
      }
    } catch (Exception exception) {
      LOG.error(exception.getMessage(), exception);
    }

    return renditions;
  }

  /**
   * Checks if the current page is a HTML Form Tool page and returns the
   * rendition sizes in pixels plus a rendition prefix. In other case, returns
   * null
   * 
   * @see ImageController#getImageRenditionSizes(Node, Page)
   * @param page
   */
  private String[] checkHtmlFormToolPage(Page page) {

    final String TEMPLATE_PATH_HTML_FORM_TOOL = "HTML-Form-Tool";

    String[] renditions = null;

    String pageTemplatePath = page.getProperties().get("cq:template", "");

    if (pageTemplatePath.endsWith(TEMPLATE_PATH_HTML_FORM_TOOL)) {
      // The third element is the prefix used for the tool renditions
      final String TOOL_PREFIX = "tool";     
      final String DESKTOP_SIZE_ARTICLE_IMAGE = "1200.432";
    
      renditions = new String[3];
     
      renditions[0] = DESKTOP_SIZE_ARTICLE_IMAGE;
      
      renditions[1] = MOBILE_SIZE;
      
      renditions[2] = TOOL_PREFIX;
    }

    return renditions;
  }

  /**
   * Returns the default image renditions for Licensed Images when no other
   * conditions has been fulfilled.
   * 
   * @see ImageController#getImageRenditionSizes(Node, Page)
   */
  private String[] getDefaultImageRenditions() {
    return new String[] {MOBILE_SIZE,MOBILE_SIZE};
  }

}
