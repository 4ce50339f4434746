/*
 * Reads an .xlsx workbook into one StateSectionEntry for each sheet with rows past the header,
 * each holding states, optional sections and XmlFormEntry forms. getLineType classifies each data
 * row from columns A to D. The loop tracks the open state and section, clearing the section when a
 * new state opens. Forms go to the open section, or else to the state. The current state and
 * section are declared per sheet, so none carries over to the next sheet. After an IOException the
 * method returns null.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.StateSectionEntry;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.XmlFormEntry;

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

public class ExcelToolsManualsReader implements ExcelHandler {

	@Override
	public List<StateSectionEntry> readExcelFormFile(InputStream fileInputStream) {

		// Used for all data extracted
        List<StateSectionEntry> stateSectionEntries = new ArrayList<StateSectionEntry>();
        
        try {
        	// POI Excel Objects
        	XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
    		Iterator<XSSFSheet> sheets = workbook.xssfSheetIterator();
    		
    		while ( sheets.hasNext() ) {
    			XSSFSheet actualSheet = sheets.next();
    			// getLastRowNum is zero-based, so header-only sheets are skipped.
    			if(actualSheet.getLastRowNum() > 0)
    			{
        			StateSectionEntry newBusiness = new StateSectionEntry();
    	    		Iterator<Row> rowIterator = actualSheet.iterator();		    		
    	    		// Temporal Excel Objects
    	    		StateSectionEntry actualState = null;
    	    		StateSectionEntry actualSection = null;
    	    		int indexCell = 0;
    	    		
    	    		//Required Objects
    	    		newBusiness.setName(actualSheet.getSheetName().trim());
    	    		StateSectionEntry actualBusiness = newBusiness;    	    		    	        		
    				stateSectionEntries.add(actualBusiness);
        			    			    	    		
    	    		//Iterate by line
    	    		while(rowIterator.hasNext())
    	    		{
    	    			Row row = rowIterator.next();
    		    		// Row 0 is the header and is skipped.
    		    		if (row.getRowNum() != 0)
    		    		{
    		    			LINE_TYPE actualLineType = getLineType(row);
    		    			if (actualLineType.equals(LINE_TYPE.STATE)) {
    		    				StateSectionEntry newState = new StateSectionEntry();
    		    	    		//Required Objects
    		    	    		newState.setName(row.getCell(row.getFirstCellNum()).getStringCellValue().trim());
    		    				actualState = newState;
    		    				actualSection = null;
    		    				actualBusiness.getEntries().add(newState);
    		    			} else if (actualLineType.equals(LINE_TYPE.SECTION)) {
    		    				StateSectionEntry newSection = new StateSectionEntry();
    		    	    		//Required Objects
    		    				newSection.setName(row.getCell(row.getFirstCellNum()).getStringCellValue().trim());
    		    				actualSection = newSection;
    		    				actualState.getEntries().add(newSection);
    		    			} else if (actualLineType.equals(LINE_TYPE.ENTRY)) {
    		    				XmlFormEntry xmlFormEntry = new XmlFormEntry();
    		    				Cell actualCell;
    	    					//The form name is in column 1 if it has a value, otherwise in column 2
    		    				actualCell = row.getCell(1);
    		    				// With text in B, the name is B, the URL C, the notes D and the
    		    				// interstitial flag E. With B empty, everything starts at C.
    		    				indexCell = 2;
    		    				if(actualCell != null && !StringUtils.isEmpty(actualCell.getStringCellValue()))
    		    					indexCell = 1;
    		    				
    		    	    		//Getting Form name
       							xmlFormEntry.setName(row.getCell(indexCell++).getStringCellValue().trim());
       							
    		    				//Getting Form Url
       							actualCell = row.getCell(indexCell);
       							// The cursor passes the URL column only when that cell exists, so
       							// a missing URL cell makes the notes and the flag be read one
       							// column earlier.
       							if (actualCell != null) {
       								xmlFormEntry.setUrl(actualCell.getStringCellValue().trim());
       								indexCell++; 
       							}

       							
       							//Getting Notes
    	    					actualCell = row.getCell(indexCell);
    	    					if(actualCell != null)
    	        					xmlFormEntry.setNotes(actualCell.getStringCellValue().trim());
    	    					indexCell++;
    	    					
    		    				//Getting interstitial
    	    					actualCell = row.getCell(indexCell);
    	    					// Any non-blank text marks the form as interstitial; no column
    	    					// after this one is read.
    	    					if(actualCell != null && StringUtils.isNotEmpty(actualCell.getStringCellValue().trim()))
    	        					xmlFormEntry.setInterstitial(true);
    	    			    		
    		    				//Getting actual section    	    				
    		    				if (actualSection == null)
    		    					actualState.getXmlEntries().add(xmlFormEntry);
    		    				else
    		    					actualSection.getXmlEntries().add(xmlFormEntry);
    		    				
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
	 * Text in A (isEmpty, so spaces count) gives STATE. B to D all missing or blank gives EMPTY,
	 * and only B with text gives SECTION. Any other text in C or D, such as B and C together,
	 * gives ENTRY.
	 */
	private LINE_TYPE getLineType(Row row) {
    	Cell firstCell = row.getCell(0);
    	
    	if(firstCell != null && !StringUtils.isEmpty(firstCell.getStringCellValue()))
    		return LINE_TYPE.STATE;
    	
    	Cell secondCell = row.getCell(1);
    	Cell thirdCell = row.getCell(2);
    	Cell fourthCell = row.getCell(3);
    	
    	if(secondCell == null && thirdCell == null && fourthCell == null)
    		return LINE_TYPE.EMPTY;

    	boolean secondCellEmptyText = true;
    	boolean thirdCellEmptyText = true;
    	boolean fourthCellEmptyText = true;
    	
    	if (secondCell != null)
    		secondCellEmptyText = StringUtils.isBlank(secondCell.getStringCellValue());
    	if (thirdCell != null)
    		thirdCellEmptyText = StringUtils.isBlank(thirdCell.getStringCellValue());
    	if (fourthCell != null)
    		fourthCellEmptyText = StringUtils.isBlank(fourthCell.getStringCellValue());

    	if(secondCellEmptyText && thirdCellEmptyText && fourthCellEmptyText) 
    		return LINE_TYPE.EMPTY;
    	
    	if (!secondCellEmptyText && thirdCellEmptyText && fourthCellEmptyText) 
    		return LINE_TYPE.SECTION;

    	return LINE_TYPE.ENTRY;
    }
}
