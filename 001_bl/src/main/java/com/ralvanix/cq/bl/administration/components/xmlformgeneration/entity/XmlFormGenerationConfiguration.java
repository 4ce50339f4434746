package com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * What an upload to the XML form generation asks for: the file, its type, the sheets to read, and its content.
 */
public class XmlFormGenerationConfiguration {

	private static final List<String> FILE_TYPES = Arrays.asList("precertification-list", "tools-manuals", "small-business",
			"sales-reference", "hix", "zip-codes-per-market");
	private static final String FILE_TYPE_SALES_REFERENCE = "sales-reference";

	private String file;
	private String fileType;
	private String sheetIndexes;
	private InputStream fileInputStream;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getSheetIndexes() {
		return sheetIndexes;
	}

	public void setSheetIndexes(String sheetIndexes) {
		this.sheetIndexes = sheetIndexes;
	}

	public InputStream getFileInputStream() {
		return fileInputStream;
	}

	public void setFileInputStream(InputStream fileInputStream) {
		this.fileInputStream = fileInputStream;
	}

	/**
	 * True when a file of a known type is given, with the sheets to read for a sales reference.
	 */
	public boolean isConfigurationValid() {
		return StringUtils.isNotBlank(file) && FILE_TYPES.contains(fileType)
				&& (!FILE_TYPE_SALES_REFERENCE.equals(fileType) || StringUtils.isNotBlank(sheetIndexes));
	}

}
