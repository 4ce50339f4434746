/*
 * Contract shared by the sheet readers: each turns a workbook stream into StateSectionEntry lists,
 * and LINE_TYPE names the kinds rows are classified into.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.StateSectionEntry;

import java.io.InputStream;
import java.util.List;

/**
 * Handle/parse Excel files for the Xml Form Generation component
 */
public interface ExcelHandler {

    enum LINE_TYPE {
	EMPTY, STATE, SECTION, SUBSECTION, ENTRY, SUPERSECTION
    };

    public List<StateSectionEntry> readExcelFormFile(InputStream inputStreamFile);

}
