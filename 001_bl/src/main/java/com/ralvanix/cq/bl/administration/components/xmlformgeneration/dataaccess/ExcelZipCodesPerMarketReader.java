/*
 * Reads an .xlsx workbook of zip codes into one ZipsPerMarketEntry for each sheet, named after the
 * sheet, including sheets with only a header. Column A of each data row holds either a full zip
 * code, padded to five digits, or a prefix marked by an asterisk, which is stripped. Cells from
 * column B onward become a ZipCodeCollision for that value, with each cell's text joined to the
 * market name by a pipe. After an IOException the method returns null.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.ZipCodeCollision;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.ZipsPerMarketEntry;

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

public class ExcelZipCodesPerMarketReader {			
	/**
	 * An asterisk anywhere in the text marks a prefix, and formatZipPrefix removes every one of
	 * them, so "123*" becomes "123".
	 */
	private final static String STR_ZIP_PREFIX_DELIMITER = "*";
		
	private enum ZipValueTypes{
		ZIP_CODE,
		ZIP_PREFIX
	}
		
    public List<ZipsPerMarketEntry> readExcelFormFile(InputStream fileInputStream){
    	List<ZipsPerMarketEntry> results = new ArrayList<ZipsPerMarketEntry>();
    	try {	
        	// POI Excel Objects
        	XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
    		Iterator<XSSFSheet> sheetIterator = workbook.xssfSheetIterator();		
    		XSSFSheet actualSheet = workbook.getSheetAt(0);	    		
    		
    		while ( sheetIterator.hasNext() ) {    			
        		ZipsPerMarketEntry zipsPerMarketEntry = new ZipsPerMarketEntry();
        		actualSheet = sheetIterator.next();    		
        		zipsPerMarketEntry.setMarket(actualSheet.getSheetName());
        		
        		Iterator<Row> rowIterator = actualSheet.iterator();
        		        		
        		// Skip the header row
        		if( rowIterator.hasNext() )
        			rowIterator.next();
        		
        		//Iterate by line
        		while(rowIterator.hasNext())
        		{        			
            		Row row = rowIterator.next();        			
        			Cell zipCell = row.getCell(0);

        			// Numeric cells are truncated to int text, so 2134.0 becomes "2134" and is
        			// later padded to "02134".
        			String zipStr = getCellStringValue(zipCell);
        			        			      			
        			// A row whose column A is missing or blank is skipped whole, even if later
        			// columns hold counties.
        			if(zipStr != null && StringUtils.isNotBlank(zipStr)) {        				        				
        				ZipValueTypes actualZipType = determineCellZipValueType(zipStr);
        				switch(actualZipType){
	        				case ZIP_CODE:{
	        					zipStr = formatZipCode(zipStr);	        					
	        					zipsPerMarketEntry.addZipCode(zipStr);
	        					break;
	        				}	
	        				case ZIP_PREFIX:{
	        					zipStr = formatZipPrefix(zipStr);
	        					zipsPerMarketEntry.addZipPrefix(zipStr);
	        					break;
	        				}
	        				default:
	        					break;
        				}
        				
        				// The collision gets the formatted value: the padded code or the stripped
        				// prefix.
        				ZipCodeCollision newCollision = getZipCodeCollisions(row, zipsPerMarketEntry.getMarket(), zipStr);
        				if ( newCollision != null )
        					zipsPerMarketEntry.addZipCollision(newCollision);
        			}
        		}    		
        		results.add(zipsPerMarketEntry);    			
    		}
    		fileInputStream.close();    		
    		
    		return results;
    		
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
    }

    private ZipValueTypes determineCellZipValueType(String cellValue){
    	if ( cellValue.contains(ExcelZipCodesPerMarketReader.STR_ZIP_PREFIX_DELIMITER) )
    		return ZipValueTypes.ZIP_PREFIX;
    	else 
    		return ZipValueTypes.ZIP_CODE;   	
    }
    
    private String getCellStringValue(Cell cell){
    	if (cell != null){    	
    		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC){    	    	    		    	
    	    	return String.valueOf((int) cell.getNumericCellValue());
    	    } else {    	    	    		    	 
    	    	return cell.getStringCellValue();
    	    }
    	}
    	return null;
    }

    /**
     * Text shorter than five characters gets a "0" inserted at the front on each loop pass from
     * its length up to five, so "7" becomes "00007". Longer text is returned unchanged.
     */
    private String formatZipCode(String zipCode){    	
    	if ( zipCode.length() < 5 ){
    		final String STR_ZERO = "0";
    		StringBuilder zipCodeBuilder = new StringBuilder();
    		zipCodeBuilder.append(zipCode);
    		
    		// Left-pad with zeros up to five digits
    		for (int zipCodeLength = zipCode.length() ; zipCodeLength < 5 ; zipCodeLength++){
    			zipCodeBuilder.insert(0, STR_ZERO);
    		}    		
    		return zipCodeBuilder.toString();
    	}else{
        	return zipCode;
    	}
    	
    }

    private String formatZipPrefix(String zipPrefix){
    		return zipPrefix.replace(ExcelZipCodesPerMarketReader.STR_ZIP_PREFIX_DELIMITER, "");    	
    }

    /**
     * Reads column B rightward until the first missing cell, so a gap ends the list. Each cell is
     * read as text and stored as "text|market": "Orange" on sheet "North" gives "Orange|North".
     * When column B is missing the result is null.
     */
    private ZipCodeCollision getZipCodeCollisions(Row row, String marketName, String zipCode){
    	final String COUNTIES_DIVIDER = "|";    	
    	int cellIndex = 1;    	    	    	
    	Cell collisionCell = row.getCell(cellIndex);
    	ZipCodeCollision newCollision = null;
    	
    	//Getting Counties
    	if(collisionCell != null) {
    		newCollision = new ZipCodeCollision();
    		newCollision.setZipCode(zipCode);
        	while ( collisionCell != null ){
        		newCollision.addCountyName(collisionCell.getStringCellValue() + COUNTIES_DIVIDER + marketName);
        		collisionCell = row.getCell( ++cellIndex );
        	}    		
    	}
    	    
    	return newCollision;
    }
}
