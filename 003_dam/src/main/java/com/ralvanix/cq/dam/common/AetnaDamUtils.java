package com.ralvanix.cq.dam.common;

import com.ralvanix.cq.dam.businesslogic.AetnaDamMetadataImportExport;
import com.ralvanix.cq.dam.businesslogic.renditions.RenditionHandler;
import com.ralvanix.cq.dam.model.Rendition;
import com.ralvanix.cq.dam.model.RenditionConfiguration;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.metadata.ExtractedMetadata;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for workflow payloads, metadata copying and rendition cropping.
 */
public final class AetnaDamUtils {

	private static final Logger LOG = LoggerFactory.getLogger(AetnaDamUtils.class);

	/**
	 * This method returns a node from the workflow payload obtained from a WorkItem and a WorkflowSession.
	 *
	 * @param workItem Work item to be executed
	 * @param workflowSession Work Flow session
	 * @return a node object
	 */
	public static Node getNodeFromWorkflowPayload(WorkItem workItem, WorkflowSession workflowSession) {
		// Stays null if the payload path cannot be resolved or any repository error is thrown.
		Node assetOriginalNode = null;
		String payload = workItem.getWorkflowData().getPayload().toString();

		if (payload != null) {
			try {
				Session session = workflowSession.getSession();
				assetOriginalNode = session.getNode(payload);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}

		return assetOriginalNode;
	}

	/**
	 * This method extracts properties from the source name and set the results with the destination name.
	 *
	 * @param extractedMetadata extracted metadata coming from the asset
	 * @param propertySourceName name of the source property
	 * @param propertyDestinationName name of the destination property
	 */
	public static void extractMetadataProperty(ExtractedMetadata extractedMetadata, String propertySourceName, String propertyDestinationName) {
		// The value is cast to String, so a property of another type throws ClassCastException.
		String sourceProperty = (String) extractedMetadata.getProperty(propertySourceName);

		// If the source property is absent, the destination is left unchanged.
		if(sourceProperty != null) {
			extractedMetadata.setProperty(propertyDestinationName, sourceProperty);
		}
	}

	/**
	 * This method generates a rendition from the assets representation, rescaling it if configured and cropping it.
	 *
	 * @param assetRepresentation representation of the asset to generate the rendition
	 * @param rendition rendition configurations
	 * @return the processed rendition
	 */
	public static Rendition generateRendition(Rendition assetRepresentation, RenditionConfiguration rendition) {
		// The steps run in the order rescale, crop, rescale. Each step mutates the same Rendition,
		// and cropImage measures against whatever size the pre-crop rescale left behind.
		if (rendition.isPreCropRescale()) {
			rescaleImage(assetRepresentation, rendition);
		}
		cropImage(assetRepresentation, rendition);
		if (rendition.isPostCropRescale()) {
			rescaleImage(assetRepresentation, rendition);
		}
		return assetRepresentation;
	}

	/**
	 * This method rescales an image to a new size defined in the rendition configuration.
	 *
	 * @param rendition original rendition
	 * @param renditionConfiguration rendition configuration
	 */
	private static void rescaleImage(Rendition rendition, RenditionConfiguration renditionConfiguration) {
		int newHeight = 0;
		int newWidth = 0;

		// Both rescale dimensions must be positive to be used. Otherwise the target crop size is
		// the rescale size.
		if (renditionConfiguration.getRescaleWidth() > 0 && renditionConfiguration.getRescaleHeight() > 0) {
			newWidth = renditionConfiguration.getRescaleWidth();
			newHeight = renditionConfiguration.getRescaleHeight();
		} else {
			newWidth = renditionConfiguration.getWidth();
			newHeight = renditionConfiguration.getHeight();
		}

		rendition.setHeight(newHeight);
		rendition.setWidth(newWidth);
		rendition.rescaleImage();
	}

	/**
	 * This method crops an image according to the rendition configuration.
	 *
	 * @param rendition original rendition
	 * @param renditionConfiguration rendition configuration
	 */
	private static void cropImage(Rendition rendition, RenditionConfiguration renditionConfiguration) {
		RenditionHandler.CropXPosition cropXPosition = renditionConfiguration.getXCropPosition();
		RenditionHandler.CropYPosition cropYPosition = renditionConfiguration.getYCropPosition();
		int originalWidth = rendition.getWidth();
		int originalHeight = rendition.getHeight();
		int newWidth = renditionConfiguration.getWidth();
		int newHeight = renditionConfiguration.getHeight();
		int newX1 = 0;
		int newX2 = 0;
		int newY1 = 0;
		int newY2 = 0;

		// Worked example for CENTER: a 1001-wide source cropped to 800 gives x1=100, x2=900.
		// Integer division puts the odd pixel on the right. If the source is narrower than the
		// target, x1 goes negative, e.g. 600 wide gives -100.
		if (cropXPosition != null) {
			switch (cropXPosition) {
				case LEFT:
					newX1 = 0;
					newX2 = newX1 + newWidth;
					break;
				case CENTER:
					newX1 = (originalWidth - newWidth) / 2;
					newX2 = newX1 + newWidth;
					break;
				case RIGHT:
					// RIGHT: with a 1000-wide source and an 800-wide target, x1=200 and x2=1000.
					newX1 = originalWidth - newWidth;
					newX2 = originalWidth;
					break;
				default:
					newX1 = 0;
					newX2 = originalWidth;
			}
		} else {
			newX1 = renditionConfiguration.getX();
			newX2 = newX1 + newWidth;
		}

		if (cropYPosition != null) {
			switch (cropYPosition) {
				case TOP:
					newY1 = 0;
					newY2 = newY1 + newHeight;
					break;
				case MIDDLE:
					newY1 = (originalHeight - newHeight) / 2;
					newY2 = newY1 + newHeight;
					break;
				case BOTTOM:
					newY1 = originalHeight - newHeight;
					newY2 = originalHeight;
					break;
				default:
					newY1 = 0;
					newY2 = originalHeight;
			}
		} else {
			newY1 = renditionConfiguration.getY();
			newY2 = newY1 + newHeight;
		}

		// Width and height are set to the target size, even in the NONE case where the box spans
		// the whole source.
		rendition.setX1(newX1);
		rendition.setX2(newX2);
		rendition.setY1(newY1);
		rendition.setY2(newY2);
		rendition.setHeight(newHeight);
		rendition.setWidth(newWidth);

		rendition.cropImage();
	}

	/**
	 * This method returns a rendition path from an asset rendition image.
	 *
	 * @param asset origin asset
	 * @param width rendition width
	 * @param height rendition height
	 * @param prefix rendition prefix
	 * @return String with the rendition path
	 */
	public static String getRenditionPathFromAsset(Asset asset, int width, int height, String prefix) {
		String prefixName = "";
		String renditionPartialName;
		Resource renditionResource;

		if (prefix != null && StringUtils.isNotEmpty(prefix)) {
			prefixName = prefix + ".";
		}

		// Builds names such as "hero.800.576." or "800.576." when the prefix is null or empty.
		renditionPartialName = prefixName + width + "." + height + ".";

		// A JPG rendition wins over a PNG of the same size. The method returns null when neither
		// exists.
		renditionResource = asset.getRendition(renditionPartialName + AetnaDamConstants.JPG_EXTENSION);
		if(renditionResource != null){
			return renditionResource.getPath();
		}

		renditionResource = asset.getRendition(renditionPartialName + AetnaDamConstants.PNG_EXTENSION);
		if(renditionResource != null){
			return renditionResource.getPath();
		}

		return null;
	}

	/**
	 * This method returns the title in the metadata coming from the asset object.
	 *
	 * @param asset origin asset
	 * @return String with the title of the asset
	 */
	public static String getAssetTitle(Asset asset) {
		// Reads dc:title through the import/export helper.
		AetnaDamMetadataImportExport aetnaDamMetadataImportExport = new AetnaDamMetadataImportExport();
		return aetnaDamMetadataImportExport.getStringMetadata(asset , AetnaDamConstants.PROP_METADATA_TITLE);
	}
}
