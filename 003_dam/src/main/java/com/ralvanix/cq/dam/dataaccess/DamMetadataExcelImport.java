/*
 * Reads the first sheet of an XLSX stream and turns every row after the header row into an entity.
 * processRow maps columns 0–3 to path, identifier, title and description, column 16 to folder and
 * column 18 to creator, and readKeywords collects keywords from columns 6 through 15. Results
 * build up in the damEntities field. readDamMetadataExcelFile replaces that field on each call, so
 * one instance must not serve overlapping calls. The workbook is closed in a finally block even
 * when reading fails.
 */
package com.ralvanix.cq.dam.dataaccess;

import com.ralvanix.cq.dam.model.DamImportExportEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sling.api.resource.ResourceResolver;

public class DamMetadataExcelImport {
	
	private static final String KEYWORD_SEPARATOR = ",";
	
	private List<DamImportExportEntity> damEntities;
	
	/**
	 * The sheet iterator returns only rows that exist in the file, so blank rows are skipped. If
	 * the sheet has no rows at all, the first next() call throws before any entity is built.
	 */
	public List<DamImportExportEntity> readDamMetadataExcelFile(ResourceResolver resourceResolver, InputStream fileInputStream) throws IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
		try {
			XSSFSheet sheet = workbook.getSheetAt(0);
			damEntities = new ArrayList<DamImportExportEntity>();
			
	        Iterator<Row> rowIterator = sheet.iterator();
	        // The first row holds the headers
	        Row actualRow = rowIterator.next();
	        
	        while(rowIterator.hasNext()) {
	        	actualRow = rowIterator.next();
	        	processRow(actualRow);
	        }
	        
	        return damEntities;
		} finally {
			workbook.close();
		}
	}
	
	/**
	 * A missing cell leaves its field unset. A cell that is present but not text, such as a
	 * numeric cell, makes POI's getStringCellValue throw, which stops the whole import. Columns 5,
	 * 17, 19 and 20 are not read.
	 */
	private void processRow(Row row) {
		DamImportExportEntity newDamEntity = new DamImportExportEntity();
		Cell actualCell = row.getCell(0);
		
		if (actualCell != null) {
			newDamEntity.setPath(actualCell.getStringCellValue());
		}
		
		actualCell = row.getCell(1);
		
		if (actualCell != null) {
			newDamEntity.setIdentifier(actualCell.getStringCellValue());
		}
		
		actualCell = row.getCell(2);
		
		if (actualCell != null) {
			newDamEntity.setTitle(actualCell.getStringCellValue());
		}
		
		actualCell = row.getCell(3);
		
		if (actualCell != null) {
			newDamEntity.setDescription(actualCell.getStringCellValue());
		}
		
		newDamEntity.setKeywords(readKeywords(row));
		
		actualCell = row.getCell(16);
		
		if (actualCell != null) {
			newDamEntity.setFolder(actualCell.getStringCellValue());
		}
		
		actualCell = row.getCell(18);
		
		if (actualCell != null) {
			newDamEntity.setCreator(actualCell.getStringCellValue());
		}
		
		damEntities.add(newDamEntity);
	}

	private List<String> readKeywords(Row row) {
		List<String> keywords = new ArrayList<String>();
		int lastKeywordCell = 15;
		
		// Scans the ten cells from 6 to 15 inclusive in column order and appends their keywords,
		// skipping any absent cells.
		for (int actualKeywordCell = 6; actualKeywordCell <= lastKeywordCell; actualKeywordCell++) {
			Cell actualCell = row.getCell(actualKeywordCell);
			if (actualCell != null) {
				keywords.addAll(getKeywordsFromCell(actualCell));
			}
		}
		
		return keywords;
	}
	
	private List<String> getKeywordsFromCell(Cell actualCell) {
		List<String> keywords = new ArrayList<String>();
		// The cell value is split on "," without trimming, so "a, b" gives "a" and " b". An empty
		// string gives one empty keyword, and trailing empty parts are dropped by String.split, so
		// "a,," gives only "a".
		String[] cellKeywords = actualCell.getStringCellValue().split(KEYWORD_SEPARATOR);
		
		for (String keyword : cellKeywords) {
			keywords.add(keyword);
		}
		
		return keywords;
	}
}
