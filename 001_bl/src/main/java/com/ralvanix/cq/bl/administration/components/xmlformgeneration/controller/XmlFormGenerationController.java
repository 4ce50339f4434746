/*
 * Turns an uploaded Excel workbook into XML bytes. processFile selects a reader by the
 * configuration's file-type string, parses the stream, and hands the parsed data to XmlHandler for
 * serialization. Besides returning the bytes, it records the output file name and the form type in
 * instance fields. getResultFileName and getActualXmlFormType therefore only reflect a file after
 * processFile has run, and concurrent calls on one instance overwrite each other's values.
 * Zip-codes-per-market files take a separate path that returns parsed entries instead of XML.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.controller;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.common.FileUtils;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelHIXReader;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelHandler;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelPrecertificationListReader;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelSalesReferenceReader;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelSmallBusinessReader;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelToolsManualsReader;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.ExcelZipCodesPerMarketReader;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess.XmlHandler;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.StateSectionEntry;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.XmlFormGenerationConfiguration;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.ZipsPerMarketEntry;

import java.io.InputStream;
import java.util.List;

public class XmlFormGenerationController {

    private static final String EXCEL_TYPE_TOOLS_MANUALS = "tools-manuals";
    private static final String EXCEL_TYPE_SMALL_BUSINESS = "small-business";
    private static final String EXCEL_TYPE_SALES_REFERENCE = "sales-reference";
    private static final String EXCEL_TYPE_PRECERTIFICATION_LIST = "precertification-list";
	private static final String EXCEL_TYPE_HIX = "hix";
    public static final String EXCEL_TYPE_ZIP_CODES_PER_MARKET = "zip-codes-per-market";

    /**
     * Never reassigned in this class, so isXmlFile always reports true.
     */
    private boolean isXmlFile = true;
    private String resultFileName;
    private XmlFormType actualXmlFormType;

    public enum XmlFormType {

	PRECERTIFICATION_LIST, TOOLS_MANUALS, SMALL_BUSINESS, SALES_REFERENCE, HIX;
    }

    public byte[] processFile(final XmlFormGenerationConfiguration configuration) {
	final String file = configuration.getFile();
	final String fileType = configuration.getFileType();
	final InputStream fileInputStream = configuration.getFileInputStream();
	String result = null;
	ExcelHandler excelHandler = null;
	// A null file type throws NullPointerException here. The precertification list takes its own
	// path because its reader returns null from readExcelFormFile and exposes its data through
	// getResults, which goes to a dedicated XML writer.
	if (fileType.equals(EXCEL_TYPE_PRECERTIFICATION_LIST)) {
	    final XmlHandler xmlHandler = new XmlHandler();
	    final ExcelPrecertificationListReader excelPrecertificationHandler = new ExcelPrecertificationListReader();
	    // For example, "precert.xlsx" becomes "precert.xml".
	    resultFileName = FileUtils.generateXmlFilePath(file);
	    actualXmlFormType = XmlFormType.PRECERTIFICATION_LIST;
	    excelPrecertificationHandler.readExcelFormFile(fileInputStream);
	    result = xmlHandler.writePrecertificationXmlFile((excelPrecertificationHandler.getResults()));
	} else {
	    final XmlHandler xmlHandler = new XmlHandler();
	    resultFileName = FileUtils.generateXmlFilePath(file);
	    // A type matching none of these leaves excelHandler null, so the call below throws
	    // NullPointerException.
	    if (fileType.equals(EXCEL_TYPE_TOOLS_MANUALS)) {
		excelHandler = new ExcelToolsManualsReader();
		actualXmlFormType = XmlFormType.TOOLS_MANUALS;
	    } else if (fileType.equals(EXCEL_TYPE_SMALL_BUSINESS)) {
		excelHandler = new ExcelSmallBusinessReader();
		actualXmlFormType = XmlFormType.SMALL_BUSINESS;
	    } else if (fileType.equals(EXCEL_TYPE_SALES_REFERENCE)) {
		// Only this reader is told which sheets to read, through the configuration's sheet
		// indexes.
		excelHandler = new ExcelSalesReferenceReader(configuration.getSheetIndexes());
		actualXmlFormType = XmlFormType.SALES_REFERENCE;
	    } else if (fileType.equals(EXCEL_TYPE_HIX)) {
	    excelHandler = new ExcelHIXReader();
            actualXmlFormType = XmlFormType.HIX;
	    }
	    final List<StateSectionEntry> formEntries = excelHandler.readExcelFormFile(fileInputStream);
	    result = xmlHandler.writeXmlFile(formEntries);
	}
	if (result != null) {
	    // Encodes with the platform default charset; a null result from the writer yields null
	    // rather than an empty array.
	    return result.getBytes();
	}
	return null;
    }

    /**
     * Skips XML entirely and leaves resultFileName and actualXmlFormType untouched.
     */
    public List<ZipsPerMarketEntry> processZipCodesPerMarketFile(final XmlFormGenerationConfiguration configuration) {
	final ExcelZipCodesPerMarketReader excelReader = new ExcelZipCodesPerMarketReader();
	return excelReader.readExcelFormFile(configuration.getFileInputStream());
    }

    public boolean isXmlFile() {
	return isXmlFile;
    }

    public String getResultFileName() {
	return resultFileName;
    }

    public XmlFormType getActualXmlFormType() {
	return actualXmlFormType;
    }
}
