/*
 * Writes a list of asset metadata entities into a new XLSX workbook and sends it to the given
 * stream. writeDamMetadataExcelFile adds a bold header row at row 0, then calls
 * createAssetMetadataRecord once per entity, so entity i lands on row i+1. Each record fills fixed
 * columns: 0–5 hold path, identifier, title, description, joined keywords and expiration date, and
 * 16–20 hold folder, type, creator, format and size, so columns 6–15 stay empty. The domain is put
 * in front of each asset path, and the result is used both as the cell text and as the address of
 * a URL hyperlink.
 */
package com.ralvanix.cq.dam.dataaccess;

import com.ralvanix.cq.dam.model.DamImportExportEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DamMetadataExcelExport {

	private static final String STR_COMMA_SEPARATOR = ", ";
	private static final String STR_COLON = ":";

	/**
	 * An empty entity list still produces a sheet that holds only the header row. The output
	 * stream is written to but not closed, so the caller keeps ownership of it.
	 */
	public void writeDamMetadataExcelFile(String[] headers, List<DamImportExportEntity> exportEntities, OutputStream outputStream, String domain) throws IOException{

		XSSFWorkbook workbook = new XSSFWorkbook ();
		XSSFSheet sheet = workbook.createSheet("DAM Assets Metadata");
		createHeaderRow(sheet, headers);
			
        for (int indexEntity = 0; indexEntity < exportEntities.size(); indexEntity++) {
            Row entityRow = sheet.createRow(indexEntity+1);
            createAssetMetadataRecord(entityRow, exportEntities.get(indexEntity), domain);
        }
        
		workbook.write(outputStream);
	}
	
	private void createHeaderRow(XSSFSheet sheet, String[] headers) {
		Row headersRow = sheet.createRow(0);
		XSSFWorkbook actualWorkbook = sheet.getWorkbook();
		XSSFCellStyle headerCellStyle = actualWorkbook.createCellStyle();
		XSSFFont headerFont = actualWorkbook.createFont();
		headerFont.setBold(true);
		headerCellStyle.setFont(headerFont);
		
		// A split of one column and one row keeps the header row and the path column visible while
		// the user scrolls.
		sheet.createFreezePane(1,1);
		
		for (int indexHeader = 0; indexHeader < headers.length; indexHeader++) {
			Cell headerCell = headersRow.createCell(indexHeader);
			headerCell.setCellValue(headers[indexHeader]);
			headerCell.setCellStyle(headerCellStyle);
		}
	}
	
	/**
	 * Two new cell styles are created in the workbook on every call, one for the wrapped keywords
	 * cell and one top-aligned style shared by the other ten cells.
	 */
	private void createAssetMetadataRecord(Row entityRow, DamImportExportEntity entity, String domain) {
		Cell pathCell = entityRow.createCell(0);
		Cell identifierCell = entityRow.createCell(1);
		Cell titleCell = entityRow.createCell(2);
		Cell descriptionCell = entityRow.createCell(3);
		Cell keywordsCell = entityRow.createCell(4);
		Cell expirationDateCell = entityRow.createCell(5);
		
		Cell folderCell = entityRow.createCell(16);
		Cell typeCell = entityRow.createCell(17);
		Cell creatorCell = entityRow.createCell(18);
		Cell formatCell = entityRow.createCell(19);
		Cell sizeCell = entityRow.createCell(20);
		
		String keywordsStr = "";
		List<String> keywords = entity.getKeywords();
		XSSFSheet actualSheet = (XSSFSheet)entityRow.getSheet();
		XSSFWorkbook actualWorkbook = actualSheet.getWorkbook();
		XSSFCellStyle keywordsCellStyle = actualWorkbook.createCellStyle();
		XSSFCellStyle regularCellStyle = actualWorkbook.createCellStyle();
		XSSFCreationHelper helper = actualWorkbook.getCreationHelper();
		XSSFHyperlink pathLink = helper.createHyperlink(Hyperlink.LINK_URL);
		// The domain is concatenated as given with no separator, so it must already end where the
		// path begins, for example a domain with no trailing slash followed by a path that starts
		// with "/".
		String assetPath = domain + entity.getPath(); 
		
		regularCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
		
		pathCell.setCellStyle(regularCellStyle);
		identifierCell.setCellStyle(regularCellStyle);
		titleCell.setCellStyle(regularCellStyle);
		descriptionCell.setCellStyle(regularCellStyle);
		folderCell.setCellStyle(regularCellStyle);
		typeCell.setCellStyle(regularCellStyle);
		creatorCell.setCellStyle(regularCellStyle);
		expirationDateCell.setCellStyle(regularCellStyle);
		formatCell.setCellStyle(regularCellStyle);
		sizeCell.setCellStyle(regularCellStyle);
		
		keywordsCellStyle.setWrapText(true);
		keywordsCell.setCellStyle(keywordsCellStyle);
		
		pathLink.setAddress(assetPath);
		pathCell.setHyperlink(pathLink);
		
		pathCell.setCellValue(assetPath);
		identifierCell.setCellValue(entity.getIdentifier());
		titleCell.setCellValue(entity.getTitle());
		descriptionCell.setCellValue(entity.getDescription());
		
		folderCell.setCellValue(entity.getFolder());
		typeCell.setCellValue(entity.getType());
		creatorCell.setCellValue(entity.getCreator());
		expirationDateCell.setCellValue(entity.getExpirationDate());
		formatCell.setCellValue(entity.getFormat());
		sizeCell.setCellValue(entity.getSize());
		
		// Keep only the last segment of each tag id; fall back to the part after the namespace colon
		for (String keyword : keywords) {
			// For "ns:a/b/c" the text after the last "/" is "c". A keyword with no "/", such as
			// "ns:topic", is kept whole because lastIndexOf returns -1 and substring(0) returns
			// the full string. For "ns:topic/" the result is empty, so the fallback yields
			// "topic/".
			String keywordCleaned = keyword.substring(keyword.lastIndexOf("/")+1);
			
			if (StringUtils.isEmpty(keywordCleaned)) {
				keywordCleaned = keyword.substring(keyword.lastIndexOf(STR_COLON)+1);
			}
			keywordsStr = keywordsStr + STR_COMMA_SEPARATOR + keywordCleaned;
		}
		// Each keyword is added with a leading ", ", so the first occurrence is removed: ["a","b"]
		// builds ", a, b", which becomes "a, b". With no keywords the cell is set to "". The
		// pattern ", " contains no regex metacharacters, so replaceFirst matches it literally.
		keywordsCell.setCellValue(keywordsStr.replaceFirst(STR_COMMA_SEPARATOR, ""));
		
		// The row height is scaled by the keyword count, so three keywords make the row three
		// times its current height, which leaves room for the wrapped keyword text.
		if (keywords.size() > 0)
			entityRow.setHeight((short)(entityRow.getHeight() * keywords.size()));
	}
}
