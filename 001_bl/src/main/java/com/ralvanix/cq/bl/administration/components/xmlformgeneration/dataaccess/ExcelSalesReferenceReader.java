/*
 * Reads an .xlsx workbook into StateSectionEntry trees, with one top-level entry for each sheet
 * that has rows past the first. Row 0 of each sheet supplies the header names, and getLineType
 * classifies each later row. A STATE row opens a new child under the sheet entry, and ENTRY rows
 * add further key/value groups to the latest state. getEntryData builds those groups by pairing
 * the row's cells with the headers. After an IOException the method prints the trace and returns
 * null.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.KeyValueEntry;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.StateSectionEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelSalesReferenceReader implements ExcelHandler {
	/**
	 * Sheet names that get the special-business flag, matched by exact, case-sensitive equals in
	 * containsSpecialBusiness.
	 */
	private final String[] specialBusiness;

    public ExcelSalesReferenceReader(String specialBusiness){
        // split takes a regex, so the pipe is escaped: "A|B" yields {"A","B"}.
        this.specialBusiness = specialBusiness.split("\\|");
    }

    @Override
    public List<StateSectionEntry> readExcelFormFile(InputStream fileInputStream) {
    	
    	// Used for all data extracted
        List<StateSectionEntry> stateSectionEntries = new ArrayList<StateSectionEntry>();
        
        try {
        	// POI Excel Objects
        	XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
    		Iterator<XSSFSheet> sheets = workbook.xssfSheetIterator();
    		    		
    		// Temporal Excel Objects
    		StateSectionEntry actualState = null;
    		
    		// actualState is declared outside the sheet loop, so an ENTRY row at the top of a
    		// sheet attaches to the last state of the previous sheet.
    		while ( sheets.hasNext() ) {
    			XSSFSheet actualSheet = sheets.next();
    			// getLastRowNum is zero-based, so a sheet with only a header row gets no entry.
    			if(actualSheet.getLastRowNum() > 0) {
    				
        			StateSectionEntry newBusiness = new StateSectionEntry();
    	    		Iterator<Row> rowIterator = actualSheet.iterator();		    		
    	    		List<String> entryHeaders = new ArrayList<String>();
    	    		
                    // The match uses the raw sheet name while the stored name is trimmed, so a tab
                    // name with a trailing space is not flagged.
                    if (containsSpecialBusiness(actualSheet.getSheetName()))
                        newBusiness.setSpecialBusiness(true);
    	    		//Required Objects
    	    		newBusiness.setName(actualSheet.getSheetName().trim());
    	    		StateSectionEntry actualBusiness = newBusiness;    	    		    	        		
    				stateSectionEntries.add(actualBusiness);
        			    			    	    		
    	    		//Iterate by line
    	    		while(rowIterator.hasNext())
    	    		{
    	    			Row row = rowIterator.next();
    		    		// Row 0 fills entryHeaders in the else branch, so the header row must come
    		    		// before the data rows it labels.
    		    		if (row.getRowNum() != 0)
    		    		{
    		    			// EMPTY rows match neither branch and are dropped.
    		    			LINE_TYPE actualLineType = getLineType(row);
    		    			if (actualLineType.equals(LINE_TYPE.STATE)) {
    		    				StateSectionEntry newState = new StateSectionEntry();
    		        			StateSectionEntry entryState = new StateSectionEntry();
    		    	    		//Required Objects
    		    	    		newState.setName(row.getCell(row.getFirstCellNum()).getStringCellValue().trim());
    		    	    		// A STATE row also carries data: its cells after column A become
    		    	    		// the state's first entry group.
    		    	    		entryState.setValues(getEntryData(row, entryHeaders));
    		    	    		newState.getEntries().add(entryState);
    		    				actualBusiness.getEntries().add(newState);
    		    				actualState = newState;    		    	    		
    		    			}else if (actualLineType.equals(LINE_TYPE.ENTRY)) {
    		    				StateSectionEntry entryState = new StateSectionEntry();
    		    				entryState.setValues(getEntryData(row, entryHeaders));
    		    				actualState.getEntries().add(entryState);
    		    			}
    		    		}else {
        	    			Iterator<Cell> cellIterator = row.cellIterator();
        	    			while(cellIterator.hasNext()) {
        	    				Cell actualCell = cellIterator.next();
        	    				entryHeaders.add(actualCell.getStringCellValue());    	    				
        	    			}
        	    		}
    	    		}
    			}
    		}
    		fileInputStream.close();
    		return stateSectionEntries;
    		
    		
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Text in column A (isEmpty, so spaces count) gives STATE. Otherwise the row is EMPTY when
     * columns B and C are both missing or blank, and ENTRY when either has text.
     */
    private LINE_TYPE getLineType(Row row) {
    	Cell firstCell = row.getCell(0);
    	
    	if(firstCell != null && !StringUtils.isEmpty(firstCell.getStringCellValue()))
    		return LINE_TYPE.STATE;
    	
    	Cell secondCell = row.getCell(1);
    	Cell thirdCell = row.getCell(2);
    	
    	if(secondCell == null && thirdCell == null)
    		return LINE_TYPE.EMPTY;

    	boolean secondCellEmptyText = true;
    	boolean thirdCellEmptyText = true;
    	
    	if (secondCell != null)
    		secondCellEmptyText = StringUtils.isBlank(secondCell.getStringCellValue());
    	if (thirdCell != null)
    		thirdCellEmptyText = StringUtils.isBlank(thirdCell.getStringCellValue());
    	
    	if(secondCellEmptyText && thirdCellEmptyText) 
    		return LINE_TYPE.EMPTY;
    	
    	return LINE_TYPE.ENTRY;
    }
    
    /**
     * Skips the first defined cell and keys each remaining cell by the next header in order. Cells
     * B, C and D take headers 0, 1 and 2. Numeric cells are truncated to int, so 12.7 becomes
     * "12". cellIterator visits only defined cells, so a gap shifts later values onto earlier
     * headers. More cells than headers makes headers.get throw IndexOutOfBoundsException.
     */
    private List<KeyValueEntry> getEntryData(Row row, List<String> headers){
    	List<KeyValueEntry> entryData = new ArrayList<KeyValueEntry>();
    	Iterator<Cell> cellIterator = row.cellIterator();
    	int indexHeader = 0;
    	boolean firstCell = true;
    	while(cellIterator.hasNext()) {
    		if(!firstCell) {
    			KeyValueEntry keyValueEntry = new KeyValueEntry();
	    		Cell actualCell = cellIterator.next();   
	    		String actualCellValue;
				if (actualCell.getCellType() == Cell.CELL_TYPE_NUMERIC)
					actualCellValue = Integer.toString(
							(int) actualCell
									.getNumericCellValue());
				else
					actualCellValue = actualCell
							.getStringCellValue();
								    		
	    		keyValueEntry.setKey(headers.get(indexHeader++));
	    		keyValueEntry.setValue(actualCellValue);
	    		entryData.add(keyValueEntry);
    		}else {
    			cellIterator.next();
    			firstCell = false;
    		}
    	}
    	return entryData;
    }

    private boolean containsSpecialBusiness(String actualBusiness){
        for(String business : this.specialBusiness){
            if (business.equals(actualBusiness))
                return true;
        }
        return false;
    }
}
