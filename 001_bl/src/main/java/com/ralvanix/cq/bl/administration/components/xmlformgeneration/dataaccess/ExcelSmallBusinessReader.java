/*
 * Reads only the first sheet of an .xlsx workbook into one StateSectionEntry named after that
 * sheet. Under it the code builds a hierarchy of states, supersections, sections and subsections,
 * with XmlFormEntry forms as leaves. getLineType classifies each row after the header. The loop
 * keeps the open node at each level and clears the lower levels whenever a higher one opens. Each
 * form attaches to the deepest node that is open, so the list holds one element, or the method
 * returns null after an IOException.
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

public class ExcelSmallBusinessReader implements ExcelHandler{
	
	@Override
	public List<StateSectionEntry> readExcelFormFile(InputStream fileInputStream) {
		// Used for all data extracted
		List<StateSectionEntry> stateSectionEntries = new ArrayList<StateSectionEntry>();
		
		try {	    		
			
			// POI Excel Objects
	    	XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
			
			XSSFSheet actualSheet = workbook.getSheetAt(0);
			
			//Required Objects
			StateSectionEntry states = new StateSectionEntry();
			Iterator<Row> rowIterator = actualSheet.iterator();			
			StateSectionEntry actualState = null;
			//Optional Objects depending of the structure
			StateSectionEntry actualSuperSection = null;
			StateSectionEntry actualSection = null;
			StateSectionEntry actualSubSection = null;
			// A moving column cursor for ENTRY rows, reset at the start of each one.
			int indexCell = 0;
    		
    		//Required Objects
			states.setName(actualSheet.getSheetName().trim());
    		stateSectionEntries.add(states);
    		    		    		
    		//Iterate by line    		
    		while(rowIterator.hasNext()){
    			Row row = rowIterator.next();
	    		// Row 0 is the header and is skipped.
	    		if (row.getRowNum() != 0)
	    		{
	    			LINE_TYPE actualLineType = getLineType(row);
	    			if (actualLineType.equals(LINE_TYPE.STATE)) {
	    				StateSectionEntry newState = new StateSectionEntry();
	    	    		//Required Objects
	    	    		newState.setName(row.getCell(0).getStringCellValue().trim());
	    				actualState = newState;
	    				actualSuperSection = null;
	    				actualSection = null;
	    				actualSubSection = null;
	    				states.getEntries().add(newState);
	    			} else if (actualLineType.equals(LINE_TYPE.SUPERSECTION)) {
	    				StateSectionEntry newSuperSection = new StateSectionEntry();
	    	    		//Required Objects
	    				newSuperSection.setName(row.getCell(1).getStringCellValue().trim());
	    				newSuperSection.setDescription(row.getCell(2).getStringCellValue().trim());
	    				actualSuperSection = newSuperSection;
	    				actualSection = null;
	    				actualSubSection = null;
	    				actualState.getEntries().add(newSuperSection);
	    			} else if (actualLineType.equals(LINE_TYPE.SECTION)) {
	    				StateSectionEntry newSection = new StateSectionEntry();
	    	    		//Required Objects
	    				newSection.setName(row.getCell(3).getStringCellValue().trim());
	    				actualSection = newSection;
	    				actualSubSection = null;
	    				// When no supersection is open, the section hangs directly under the
	    				// state.
	    				if (actualSuperSection != null)	    				
	    					actualSuperSection.getEntries().add(newSection);
	    				else
	    					actualState.getEntries().add(newSection);
	    			} else if (actualLineType.equals(LINE_TYPE.SUBSECTION)) {
	    				StateSectionEntry newSubSection = new StateSectionEntry();
	    	    		//Required Objects
	    				newSubSection.setName(row.getCell(4).getStringCellValue().trim());
	    				actualSubSection = newSubSection;
	    				// Subsections need an open section. A new subsection does not clear
	    				// actualSection, so consecutive subsections share one parent.
	    				actualSection.getEntries().add(newSubSection);
	    			} else if (actualLineType.equals(LINE_TYPE.ENTRY)) {
	    				XmlFormEntry xmlFormEntry = new XmlFormEntry();
	    				Cell actualCell;
    					//The form name is in column 3 if it has a value, otherwise in column 4
	    				actualCell = row.getCell(3);
	    				// With text in D, the name is D, the URL E, the notes F and the
	    				// interstitial flag G. With D empty, the whole layout starts one column
	    				// right, at E.
	    				indexCell = 4;
	    				if(actualCell != null && !StringUtils.isEmpty(actualCell.getStringCellValue())) 
	    					indexCell = 3;
	    				
	    	    		//Getting Form name    					
    					xmlFormEntry.setName(row.getCell(indexCell++).getStringCellValue().trim());
    					
	    				//Getting Form Url
    					actualCell = row.getCell(indexCell);
    					// The cursor passes the URL and notes columns even when those cells are
    					// missing, so their positions stay fixed.
    					if(actualCell != null)
        					xmlFormEntry.setUrl(actualCell.getStringCellValue().trim());
    					indexCell++;
  
    					//Getting Notes
    					actualCell = row.getCell(indexCell);
    					if(actualCell != null)
        					xmlFormEntry.setNotes(actualCell.getStringCellValue().trim());
    					indexCell++;

	    				//Getting Interstitial
    					actualCell = row.getCell(indexCell);
    					// Any non-blank text sets the form as interstitial.
    					if(actualCell != null && StringUtils.isNotEmpty(actualCell.getStringCellValue().trim())){
        					xmlFormEntry.setInterstitial(true);
    						indexCell++;
    					}
    					
	    				//Getting actual section
    					actualCell = row.getCell(indexCell);
	    				// The form goes to the deepest open level: subsection, then section, then
	    				// supersection, then state.
	    				if (actualSubSection != null)
	    					actualSubSection.getXmlEntries().add(xmlFormEntry);
	    				else
		    				if (actualSection != null)
		    					actualSection.getXmlEntries().add(xmlFormEntry);
		    				else
			    				if (actualSuperSection != null)
			    					actualSuperSection.getXmlEntries().add(xmlFormEntry);
			    				else
			    					actualState.getXmlEntries().add(xmlFormEntry);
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
	 * The order of checks matters. Column A gives STATE, then missing B to F give EMPTY, and only
	 * after that can B plus C give SUPERSECTION.
	 */
	private LINE_TYPE getLineType(Row row) {
		// Column A uses isEmpty, so text of only spaces still yields STATE, while columns B to F
		// use isBlank.
		Cell zeroCell = row.getCell(0);
		
		if(zeroCell != null && !StringUtils.isEmpty(zeroCell.getStringCellValue())) {
			return LINE_TYPE.STATE;
		}
		
		Cell firstCell = row.getCell(1);
		Cell secondCell = row.getCell(2);
		Cell thirdCell = row.getCell(3);
		Cell fourthCell = row.getCell(4);
		Cell fifthCell = row.getCell(5);
		
		
		// A missing cell already counts as blank below, so this return only skips reading values.
		if(firstCell == null && secondCell == null && thirdCell == null && fourthCell == null && fifthCell == null) {
			return LINE_TYPE.EMPTY;
		}
		
		boolean firstCellEmptyText = true;
		boolean secondCellEmptyText = true;
		boolean thirdCellEmptyText = true;
		boolean fourthCellEmptyText = true;
		boolean fifthCellEmptyText = true;

		if (firstCell != null)
			firstCellEmptyText = StringUtils.isBlank(firstCell.getStringCellValue());
		if (secondCell != null)
			secondCellEmptyText = StringUtils.isBlank(secondCell.getStringCellValue());
    	if (thirdCell != null)
    		thirdCellEmptyText = StringUtils.isBlank(thirdCell.getStringCellValue());
    	if (fourthCell != null)
    		fourthCellEmptyText = StringUtils.isBlank(fourthCell.getStringCellValue());
    	if (fifthCell != null)
    		fifthCellEmptyText = StringUtils.isBlank(fifthCell.getStringCellValue());
    	
    	// B and C with text give SUPERSECTION, even when D to F have text. A row with B text and C
    	// blank falls through to the D to F checks.
    	if(!firstCellEmptyText && !secondCellEmptyText)
    		return LINE_TYPE.SUPERSECTION;
    	
    	if(thirdCellEmptyText && fourthCellEmptyText && fifthCellEmptyText) 
    		return LINE_TYPE.EMPTY;
    	
    	// D alone gives SECTION and E alone gives SUBSECTION. F alone, or any two of D to F, gives
    	// ENTRY.
    	if (!thirdCellEmptyText && fourthCellEmptyText && fifthCellEmptyText) 
    		return LINE_TYPE.SECTION;
    	
    	if (thirdCellEmptyText && !fourthCellEmptyText && fifthCellEmptyText) 
    		return LINE_TYPE.SUBSECTION;
    	
    	return LINE_TYPE.ENTRY;

	}

}
