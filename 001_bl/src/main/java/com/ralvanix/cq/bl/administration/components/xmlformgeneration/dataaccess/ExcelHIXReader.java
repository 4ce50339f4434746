/*
 * Parses the first sheet of an .xlsx workbook into a StateSectionEntry tree whose levels are
 * decided by which column holds text. readExcelFormFile skips the header row and has getLineType
 * classify each remaining row. It keeps the latest state, super-section, section and subsection
 * open as parents: a new row of one level closes every level beneath it, and entries attach to the
 * deepest level still open. It returns a one-element list whose root, named after the sheet, holds
 * the states, or null on an IOException.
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
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHIXReader implements ExcelHandler {

    @Override
    public List<StateSectionEntry> readExcelFormFile(final InputStream fileInputStream) {
	final List<StateSectionEntry> stateSectionEntries = new ArrayList<StateSectionEntry>();
	try {
	    final XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream);
	    final XSSFSheet actualSheet = workbook.getSheetAt(0);

	    final StateSectionEntry states = new StateSectionEntry();
	    final Iterator<Row> rowIterator = actualSheet.iterator();
	    StateSectionEntry actualState = null;
	    StateSectionEntry actualSuperSection = null;
	    StateSectionEntry actualSection = null;
	    StateSectionEntry actualSubSection = null;
	    Cell actualCell;
	    int indexCell = 0;
	    states.setName(actualSheet.getSheetName().trim());
	    stateSectionEntries.add(states);
	    while (rowIterator.hasNext()) {
		final Row row = rowIterator.next();
		// Row 0 is the header. The first classified row must be a state, because any other kind
		// dereferences actualState while it is still null.
		if (row.getRowNum() != 0) {
		    final LINE_TYPE actualLineType = getLineType(row);
		    if (actualLineType.equals(LINE_TYPE.STATE)) {
			final StateSectionEntry newState = new StateSectionEntry();
			// State cells must hold text: a numeric one makes getLineType fall back to EMPTY, so
			// such a row never reaches this branch.
			newState.setName(row.getCell(0).getStringCellValue().trim());
			actualState = newState;
			actualSuperSection = null;
			actualSection = null;
			actualSubSection = null;
			states.getEntries().add(newState);
		    } else if (actualLineType.equals(LINE_TYPE.SUPERSECTION)) {
			final StateSectionEntry newSuperSection = new StateSectionEntry();
			// Numeric labels are cut to an int, e.g. 12.0 becomes "12".
			if (row.getCell(1).getCellType() == Cell.CELL_TYPE_NUMERIC) {
			    newSuperSection.setName(
				    Integer.toString((int) row.getCell(1).getNumericCellValue()).trim());
			} else {
			    newSuperSection.setName(row.getCell(1).getStringCellValue().trim());
			}
			newSuperSection.setDescription(newSuperSection.getName());
			actualSuperSection = newSuperSection;
			actualSection = null;
			actualSubSection = null;
			actualState.getEntries().add(newSuperSection);
		    } else if (actualLineType.equals(LINE_TYPE.SECTION)) {
			final StateSectionEntry newSection = new StateSectionEntry();
			newSection.setName(row.getCell(2).getStringCellValue().trim());
			actualSection = newSection;
			actualSubSection = null;
			if (actualSuperSection != null) {
				actualSuperSection.getEntries().add(newSection);
			} else {
				actualState.getEntries().add(newSection);
			}
		    } else if (actualLineType.equals(LINE_TYPE.SUBSECTION)) {
			final StateSectionEntry newSubSection = new StateSectionEntry();
			newSubSection.setName(row.getCell(3).getStringCellValue().trim());
			// The subsection keeps collecting entries until a later section, super-section or
			// state row resets it.
			actualSubSection = newSubSection;
			// Without an open section, it attaches to the super-section or the state, as a section does.
			if (actualSection != null) {
				actualSection.getEntries().add(newSubSection);
			} else if (actualSuperSection != null) {
				actualSuperSection.getEntries().add(newSubSection);
			} else {
				actualState.getEntries().add(newSubSection);
			}
		    } else if (actualLineType.equals(LINE_TYPE.ENTRY)) {
			final XmlFormEntry xmlFormEntry = new XmlFormEntry();

			actualCell = row.getCell(3);
			// A name in column 3 shifts every field left by one: name 3, URL 4, notes 5, flag 6,
			// against 4, 5, 6 and 7 when column 3 is empty.
			indexCell = 4;
			if ((actualCell != null)
				&& !StringUtils.isEmpty(actualCell.getStringCellValue())) {
			    indexCell = 3;
			}
			xmlFormEntry.setName(row.getCell(indexCell++).getStringCellValue().trim());

			actualCell = row.getCell(indexCell);
			if (actualCell != null) {
			    xmlFormEntry.setUrl(actualCell.getStringCellValue().trim());
			}
			indexCell++;

			actualCell = row.getCell(indexCell);
			if (actualCell != null) {
			    xmlFormEntry.setNotes(new DataFormatter().formatCellValue(actualCell).trim());
			}
			indexCell++;

			actualCell = row.getCell(indexCell);
			// Any non-blank value in the cell after the notes marks the entry as interstitial;
			// what the cell says is otherwise ignored.
			if ((actualCell != null)
				&& StringUtils.isNotEmpty(new DataFormatter().formatCellValue(actualCell).trim())) {
			    xmlFormEntry.setInterstitial(true);
			    indexCell++;
			}

			actualCell = row.getCell(indexCell);

			if (actualSubSection != null) {
			    actualSubSection.getXmlEntries().add(xmlFormEntry);
			} else if (actualSection != null) {
			    actualSection.getXmlEntries().add(xmlFormEntry);
			} else if (actualSuperSection != null) {
				actualSuperSection.getXmlEntries().add(xmlFormEntry);
		    } else {
				actualState.getXmlEntries().add(xmlFormEntry);
			}
		    }
		}
	    }
	    // The stream is closed only on success; an exception leaves it open.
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

    /**
     * The tests run in a fixed order, so an earlier rule wins; column 5 only counts through its
     * presence, never its text.
     */
    private LINE_TYPE getLineType(final Row row) {
	final Cell zeroCell = row.getCell(0);
	try {
	    if ((zeroCell != null) && !StringUtils.isEmpty(zeroCell.getStringCellValue())) {
		return LINE_TYPE.STATE;
	    }

	    final Cell firstCell = row.getCell(1);
	    final Cell secondCell = row.getCell(2);
	    final Cell thirdCell = row.getCell(3);
	    final Cell fourthCell = row.getCell(4);
	    final Cell fifthCell = row.getCell(5);

	    // Only rows where columns 1 to 5 are all physically absent return here; present but blank
	    // cells fall through to the checks below.
	    if ((firstCell == null) && (secondCell == null) && (thirdCell == null)
		    && (fourthCell == null) && (fifthCell == null)) {
		return LINE_TYPE.EMPTY;
	    }
	    boolean firstCellEmptyText = true;
	    boolean secondCellEmptyText = true;
	    boolean thirdCellEmptyText = true;
	    boolean fourthCellEmptyText = true;

	    if (firstCell != null) {
		// A numeric column-1 cell always counts as text, since the formatted int is never blank;
		// 3.7 reads as 3.
		if (firstCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
		    firstCellEmptyText = StringUtils
			    .isBlank(Integer.toString((int) firstCell.getNumericCellValue()));
		} else {
		    firstCellEmptyText = StringUtils.isBlank(firstCell.getStringCellValue());
		}
	    }
	    if (secondCell != null) {
		secondCellEmptyText = StringUtils.isBlank(secondCell.getStringCellValue());
	    }
	    if (thirdCell != null) {
		thirdCellEmptyText = StringUtils.isBlank(thirdCell.getStringCellValue());
	    }
	    if (fourthCell != null) {
		fourthCellEmptyText = StringUtils.isBlank(fourthCell.getStringCellValue());
	    }

	    if ((!firstCellEmptyText) && secondCellEmptyText && (thirdCellEmptyText)) {
            return LINE_TYPE.SUPERSECTION;
	    }
	    if (firstCellEmptyText && secondCellEmptyText && thirdCellEmptyText
		    && fourthCellEmptyText) {
		return LINE_TYPE.EMPTY;
	    }
	    // Column 1 may also hold text here, since the super-section test above required column 2
	    // to be blank.
	    if (!secondCellEmptyText && thirdCellEmptyText && fourthCellEmptyText) {
		return LINE_TYPE.SECTION;
	    }
	    // A column-3 name with text in column 4 falls through to ENTRY, which is how entries named
	    // in column 3 differ from subsections.
	    if (secondCellEmptyText && !thirdCellEmptyText && fourthCellEmptyText) {
		return LINE_TYPE.SUBSECTION;
	    }
	    return LINE_TYPE.ENTRY;
	} catch (final Exception e) {
	    e.printStackTrace();
	}
	return LINE_TYPE.EMPTY;
    }

}
