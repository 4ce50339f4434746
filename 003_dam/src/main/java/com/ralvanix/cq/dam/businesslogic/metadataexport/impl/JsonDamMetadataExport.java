package com.ralvanix.cq.dam.businesslogic.metadataexport.impl;

import com.ralvanix.cq.dam.businesslogic.metadataexport.DamMetadataExport;
import com.ralvanix.cq.dam.model.DamImportExportEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.commons.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the metadata as a single JSON array, one element per entity, in list order.
 */
public class JsonDamMetadataExport implements DamMetadataExport {

	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String JSON_ENCODING = "utf-8";
	private static final Logger LOG = LoggerFactory.getLogger(JsonDamMetadataExport.class);

	/**
	 * This method is responsible for exporting the metadata of the DAM assets in JSON format.
	 *
	 * @param metadataEntities list of metadata to export
	 * @param response Sling response object
	 * @param domain domain, not used by the JSON export
	 */
	@Override
	public void exportMetadata(List<DamImportExportEntity> metadataEntities, SlingHttpServletResponse response, String domain) {

		JSONArray jsonArray = new JSONArray();
		PrintWriter pw = null;

		// An IOException is logged and swallowed, and the caller gets no signal of the failure.
		try {
			response.setContentType(JSON_CONTENT_TYPE);
			response.setCharacterEncoding(JSON_ENCODING);
			pw = response.getWriter();

			// An empty list produces "[]".
			for (DamImportExportEntity damImportExportEntity : metadataEntities) {
				jsonArray.put(damImportExportEntity.toJson());
			}

			pw.write(jsonArray.toString());
			pw.flush();
			// Closing the writer ends the response body, so callers can add nothing after this
			// call.
			pw.close();
		} catch (IOException ioException) {
			LOG.error(ioException.getMessage(), ioException);
		}
	}
}
