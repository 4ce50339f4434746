/*
 * Reads the first sheet of an .xlsx workbook, skips the header row, and groups the codes in column
 * 0 by the integer section id in column 1. The groups go into a map held on the instance.
 * readExcelFormFile always returns null, so callers must read the outcome through getResults
 * afterwards.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.StateSectionEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Read Excel files with the layout of the Precertification List
 */
public class ExcelPrecertificationListReader  implements ExcelHandler{

    /**
     * Created only in the constructor, so repeated reads on one instance add to the same lists;
     * codes keep their row order, and duplicates are kept.
     */
    private Map<Integer, List<String>> results;

    public ExcelPrecertificationListReader() {
	super();
	results = new HashMap<Integer, List<String>>();
    }

    @Override
    public List<StateSectionEntry> readExcelFormFile(final InputStream fileInputStream) {
	List<StateSectionEntry> stateSectionEntries = null;
	try {
	    final XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
	    final XSSFSheet actualSheet = workbook.getSheetAt(0);
	    int sectionId;
	    final Iterator<Row> rowIterator = actualSheet.iterator();
	    Cell codeCell;
	    Cell sectionIdCell;
	    String cellValue;
	    while (rowIterator.hasNext()) {
		final Row row = rowIterator.next();
		if (row.getRowNum() != 0) {
		    codeCell = row.getCell(0);
		    sectionIdCell = row.getCell(1);
		    // Rows missing either cell are skipped.
		    if ((codeCell != null & sectionIdCell != null)) {
			if (codeCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			    // A numeric code is cut to an int; for example, 4021.0 becomes "4021".
			    cellValue = String.valueOf((int) codeCell.getNumericCellValue());
			} else {
			    cellValue = codeCell.getStringCellValue();
			}
			// A blank id cell reads as 0 and 2.9 as 2. A text id cell throws here, and since only
			// IOExceptions are caught, that exception leaves the method.
			sectionId = (int) sectionIdCell.getNumericCellValue();
			if (results.containsKey(sectionId)) {
			    results.get(sectionId).add(cellValue);
			} else {
			    final List<String> codes = new ArrayList<String>();
			    codes.add(cellValue);
			    results.put(sectionId, codes);
			}
		    }
		}
	    }
	    fileInputStream.close();
	} catch (final FileNotFoundException e) {
	    e.printStackTrace();
	    return null;
	} catch (final IOException e) {
	    e.printStackTrace();
	    return null;
	}
	return stateSectionEntries;
    }

    public Map<Integer, List<String>> getResults() {
	return results;
    }

    public void setResults(final Map<Integer, List<String>> results) {
	this.results = results;
    }

}
