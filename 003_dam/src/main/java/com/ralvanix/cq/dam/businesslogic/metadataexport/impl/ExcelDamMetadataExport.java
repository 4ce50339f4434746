/*
 * Streams DAM metadata to the client as a spreadsheet download. It sets the response encoding, the
 * attachment header and the content type, then passes a fixed array of column headers, the
 * entities, the response stream and the domain to DamMetadataExcelExport. Write failures are
 * logged rather than thrown.
 */
package com.ralvanix.cq.dam.businesslogic.metadataexport.impl;

import com.ralvanix.cq.dam.businesslogic.metadataexport.DamMetadataExport;
import com.ralvanix.cq.dam.dataaccess.DamMetadataExcelExport;
import com.ralvanix.cq.dam.model.DamImportExportEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelDamMetadataExport implements DamMetadataExport {

	private static final Logger LOG = LoggerFactory.getLogger(ExcelDamMetadataExport.class);

	private static final String SERVLET_ENCODING = "utf-8";
	private static final String SERVLET_CONTENT_TYPE_EXCEL = "application/vnd.ms-excel";

	/**
	 * This method is responsible for exporting the metadata of the DAM assets to an Excel file.
	 *
	 * @param metadataEntities list of metadata to export
	 * @param response Sling response object
	 * @param domain domain passed on to the Excel writer
	 */
	@Override
	public void exportMetadata(List<DamImportExportEntity> metadataEntities, SlingHttpServletResponse response, String domain) {

		// Column titles in output order; the writer receives them unchanged, so reordering or
		// renaming entries here changes the spreadsheet's header row.
		final String[] FILE_HEADERS = {"Path", "Identifier", "Title", "Description", "Keywords", "Exp Date",
				"Gender", "Age", "Ethnicity", "People Groups", "Audience Relevance", "Body Type", "Location",
				"Activity", "Objects", "Animals", "Folder", "Type", "Creator", "Format", "Size"};

		DamMetadataExcelExport damMetadataExcelExport = new DamMetadataExcelExport();
		OutputStream outputStream = null;

		String HEADER_RESPONSE = "Content-Disposition";
		String responseHeaderValue = "attachment; filename=\"DamAssetsMetadata.xlsx\";";

		try {
			outputStream = response.getOutputStream();
			response.setCharacterEncoding(SERVLET_ENCODING);
			response.setHeader(HEADER_RESPONSE, responseHeaderValue);
			response.setContentType(SERVLET_CONTENT_TYPE_EXCEL);

			damMetadataExcelExport.writeDamMetadataExcelFile(FILE_HEADERS, metadataEntities, outputStream, domain);
			outputStream.flush();
		} catch (IOException ioException) {
			// The IOException is logged and not rethrown, so the caller cannot tell a failed
			// export from a successful one.
			LOG.error(ioException.getMessage(), ioException);
		}
	}
}
