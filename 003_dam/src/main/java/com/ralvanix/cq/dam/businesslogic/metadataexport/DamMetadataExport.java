/*
 * Declares the single operation for writing a list of metadata entities into a Sling HTTP
 * response.
 */
package com.ralvanix.cq.dam.businesslogic.metadataexport;

import com.ralvanix.cq.dam.model.DamImportExportEntity;

import java.util.List;

import org.apache.sling.api.SlingHttpServletResponse;

public interface DamMetadataExport {

	void exportMetadata(List<DamImportExportEntity> list, SlingHttpServletResponse response, String domain);
}
