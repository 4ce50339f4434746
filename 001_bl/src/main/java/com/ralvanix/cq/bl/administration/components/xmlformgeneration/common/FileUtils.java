package com.ralvanix.cq.bl.administration.components.xmlformgeneration.common;

import java.util.regex.Pattern;

public final class FileUtils {
    private static final String XML_EXTENSION = ".xml";
    private static final String JSON_EXTENSION = ".json";
    private static final String EXCEL_EXTENSION = ".xls";

    /**
     * The text before the first ".xls": "a.xlsx" gives "a.xml", and a name without ".xls" keeps
     * its whole text.
     */
    public static String generateXmlFilePath(final String xmlFilePath) {
	final String filePathDivision[] = xmlFilePath.split(Pattern.quote(EXCEL_EXTENSION));
	return filePathDivision[0] + XML_EXTENSION;
    }

    public static String generateJsonFilePath(final String jsonFilePath) {
	final String filePathDivision[] = jsonFilePath.split(Pattern.quote(EXCEL_EXTENSION));
	return filePathDivision[0] + JSON_EXTENSION;
    }
}
