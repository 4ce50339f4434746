package com.ralvanix.cq.bl.components.renditions.controller;

import com.ralvanix.cq.bl.components.renditions.entity.RenditionElement;
import com.ralvanix.cq.common.cq.utils.PageUtils;
import com.ralvanix.cq.dam.common.AetnaDamUtils;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.commons.util.DamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves and formats the renditions of an image (intended to be in the DAM).
 * It's intended to be an auxiliary class for all
 * image: JCR Model Image components.
 */
public class RenditionsController {

  private static final Logger LOG = LoggerFactory.getLogger(RenditionsController.class);

  private static final String PROP_FILE_REFERENCE = "fileReference";

  // Replacement for "jcr:content" in the rendition paths
  private static final String JCR_CONTENT_MAPPED = "_jcr_content";

  /**
   * Returns a list of RenditionElements based on the parameter received,
   * composed from the formatted string of width and height dimensions from an image which resource
   * is in the DAM
   * 
   * @param resource Resource where the image is located
   * @param renditionSizes Array with strings that contains the width and height sizes (e.g. 400.480)
   *                       of the renditions to obtain from the asset.
   * @return A list with the renditions that could be found, or null if the image resource is not found
   */
  public List<RenditionElement> getAssetRenditions(Resource resource, String imageResourceName,
      String[] renditionSizes, String[] dataAttrs, String prefix, SlingHttpServletRequest request) {

    List<RenditionElement> renditions = null;

    Resource assetResource = getImageResource(resource, imageResourceName);

    if (assetResource != null) {
      Asset asset = DamUtil.resolveToAsset(assetResource);

      renditions = generateRenditionsFromAsset(asset, renditionSizes, dataAttrs, prefix, request);
    }

    return renditions;
  }

  /**
   * Returns one RenditionElement based on the parameter received,
   * composed from the formatted string of width and height dimensions from an image which resource
   * is in the DAM
   * 
   * @param resource Resource where the image is located
   * @param renditionSize String that contains the width and height sizes (e.g. 400.480)
   *                       of the renditions to obtain from the asset.
   * @return One RenditionElement, or null if the image resource or the rendition is not found
   */
  public RenditionElement getAssetRendition(Resource resource, String imageResourceName,
      String renditionSize, String dataAttr, String prefix, SlingHttpServletRequest request) {

    RenditionElement renditionElement = null;

    Resource assetResource = getImageResource(resource, imageResourceName);

    if (assetResource != null) {
      Asset asset = DamUtil.resolveToAsset(assetResource);

      final String assetTitle = AetnaDamUtils.getAssetTitle(asset);

      renditionElement = generateRenditionFromAsset(asset, renditionSize, dataAttr, assetTitle, prefix, request);
    }

    return renditionElement;
  }

  /**
   * Returns the resource of the image to get its renditions.
   * 
   * @param resource Resource where the image is located
   * @param imageResourceName The name of the image resource within the Image component (e.g. image for
   *                          the Text and Image component)
   * @return Resource that contains the asset's renditions
   */
  private Resource getImageResource(Resource resource, String imageResourceName) {
    Resource imageResource = null;

    if (resource != null) {
      Resource licensedImage = resource.getChild(imageResourceName);

      if (licensedImage != null) {
        Node licensedImageNode = licensedImage.adaptTo(Node.class);
        try {
          if (licensedImageNode.hasProperty(PROP_FILE_REFERENCE)) {
            ResourceResolver resourceResolver = resource.getResourceResolver();
            String licensedImagePath = licensedImageNode.getProperty(PROP_FILE_REFERENCE).getString();
            imageResource = resourceResolver.getResource(licensedImagePath);
          }
        } catch (RepositoryException repositoryException) {
          LOG.error(repositoryException.getMessage(), repositoryException);
        }
      }
    }

    return imageResource;
  }

  /**
   * Generates a list with all the renditions
   * 
   * @param asset Where the renditions will be retrieved from
   * @param renditionSizes Array with strings that contains the width and height sizes (e.g. 400.480)
   *                       of the renditions to obtain from the asset.
   */
  private List<RenditionElement> generateRenditionsFromAsset(Asset asset, String[] renditionSizes, String[] dataAttrs,
                                                             String prefix, SlingHttpServletRequest request) {
    List<RenditionElement> renditions = new ArrayList<RenditionElement>();

    final String assetTitle = AetnaDamUtils.getAssetTitle(asset);

    for (int indexRendition = 0; indexRendition < renditionSizes.length; indexRendition++) {
      RenditionElement newRenditionElement = generateRenditionFromAsset(asset,renditionSizes[indexRendition],
          dataAttrs[indexRendition],assetTitle,prefix, request);

      if (newRenditionElement != null) {
        renditions.add(newRenditionElement);
      }
    }

    return renditions;
  }

  /**
   * Generates one rendition
   * 
   * @param asset Where the renditions will be retrieved from
   * @param renditionSize A string that contains the width and height sizes (e.g. 400.480)
   *                       of the renditions to obtain from the asset.
   *                       @param dataAttr A string that contains the width and height as a data attribute
   *                       @param assetTitle The title of the asset
   */
  private RenditionElement generateRenditionFromAsset(Asset asset, String renditionSize,
      String dataAttr, String assetTitle, String prefix, SlingHttpServletRequest request) {
    RenditionElement renditionElement = null;

    String[] renditionSizeDivision = renditionSize.split(Pattern.quote("."));
    String actualRenditionPath;

    if (renditionSizeDivision.length == 1) {
      // Without a width and height the original asset path is used
      actualRenditionPath = asset.getPath();
    } else {
      actualRenditionPath = AetnaDamUtils.getRenditionPathFromAsset(asset,Integer.parseInt(renditionSizeDivision[0]),
          Integer.parseInt(renditionSizeDivision[1]),prefix);
    }

    if (actualRenditionPath != null) {

      renditionElement = new RenditionElement();

      actualRenditionPath = actualRenditionPath.replace("jcr:content", JCR_CONTENT_MAPPED);

      renditionElement.setImagePath(PageUtils.getMappedAbsoutePath(actualRenditionPath,request));
      
      renditionElement.setImageAlt(assetTitle);
      
      renditionElement.setImageDataAttr(dataAttr);
    }

    return renditionElement;
  }

}
