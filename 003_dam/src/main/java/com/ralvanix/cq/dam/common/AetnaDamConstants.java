/*
 * Holds shared string constants for DAM work: the custom metadata namespace, JCR property names,
 * MIME and type lookup values, and rendition file extensions and a prefix. The class is final and
 * has only static members.
 */
package com.ralvanix.cq.dam.common;

public final class AetnaDamConstants {

	public static final String AETNA_NAMESPACE_PREFIX = "ae";
	public static final String AETNA_NAMESPACE_URI = "http://ns.vendor.example/aem";

	private static final String STR_COLON = ":";

	public static final String PROP_METADATA_IDENTIFIER = "dc:identifier";
	public static final String PROP_METADATA_CREATOR = "dc:creator";
	public static final String PROP_METADATA_TITLE = "dc:title";
	public static final String PROP_METADATA_DESCRIPTION = "dc:description";
	public static final String PROP_METADATA_KEYWORD = "cq:tags";

	/**
	 * Names in the custom namespace are built from the prefix and a colon, so this one resolves to
	 * ae:datecreated; changing the prefix renames all five of them.
	 */
	public static final String PROP_METADATA_DATE_CREATED = AETNA_NAMESPACE_PREFIX + STR_COLON + "datecreated";
	public static final String PROP_METADATA_DATE_MODIFIED = AETNA_NAMESPACE_PREFIX + STR_COLON + "datemodified";
	public static final String PROP_METADATA_TYPE = AETNA_NAMESPACE_PREFIX + STR_COLON + "type";
	public static final String PROP_METADATA_DC_FORMAT = "dc:format";
	public static final String PROP_METADATA_FORMAT = AETNA_NAMESPACE_PREFIX + STR_COLON + "format";
	public static final String PROP_METADATA_RIGHTS_MANAGED = AETNA_NAMESPACE_PREFIX + STR_COLON + "rightsmanaged";
	public static final String PROP_METADATA_DATE_EXPIRED = "prism:expirationDate";
	public static final String PROP_METADATA_IMAGE_LENGTH = "tiff:ImageLength";
	public static final String PROP_METADATA_IMAGE_WIDTH = "tiff:ImageWidth";

	/**
	 * The two arrays have four entries each at matching positions, with pdf and Document both at
	 * index 1, so edit them together to keep that alignment.
	 */
	public static final String[] MIME_TYPE_PATTERNS = {"image", "pdf", "audio", "video"};
	public static final String[] TYPE_VALUES = {"Image", "Document", "Audio", "Video"};

	public static final String JPEG_MIME_TYPE = "image/jpeg";
	/**
	 * getRenditionPathFromAsset tries the jpg extension before png, so when both renditions exist
	 * the jpg path is returned.
	 */
	public static final String JPG_EXTENSION = "jpg";

	public static final String PNG_MIME_TYPE = "image/png";
	public static final String PNG_EXTENSION = "png";

	public static final String HERO_PREFIX_RENDITION = "hero";
}
