/*
 * Builds JavaScript source text that assigns an object holding one array of code strings per
 * section number plus a generation timestamp. writeJsonFile calls the header, section and closer
 * helpers in that order, since each only appends to the one shared StringBuffer. Sections follow
 * the map's key iteration order, and null is returned if an IOException is caught.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonHandler {
	public String writeJsonFile(Map<Integer, List<String>> codeEntries){
		try{
			Set<Integer> sections = codeEntries.keySet();
			StringBuffer resultBuffer = new StringBuffer();
			writeJsonHeader(resultBuffer);
			for(Integer section : sections){
				// Each call appends a line such as \t\tsection3Codes : ["A","B"], followed by
				// \n\r, so after the loop the last section's comma is the third character from the
				// end, which is then deleted.
				writeSectionCodes(section, codeEntries.get(section), resultBuffer);
			}
			// Removing the comma after the last section.
			resultBuffer = resultBuffer.deleteCharAt(resultBuffer.length() - 3);
			writeJsonCloser(resultBuffer);
			return resultBuffer.toString();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}

	private void writeJsonHeader(StringBuffer resultBuffer) throws IOException {
		resultBuffer.append("Aetna.FormXmlTool.PrecertificationTool = { \n\r\tcodes : { \n\r");
	}
	
	private void writeJsonCloser(StringBuffer resultBuffer){
		resultBuffer.append("\t},\n\r\tdateGenerated : \"" + Calendar.getInstance().getTime().toString() + "\"\n\r};");
	}

	private void writeSectionCodes(Integer sectionId, List<String> codes, StringBuffer resultBuffer){
		// Write section elements.
		resultBuffer.append("\t\tsection");
		resultBuffer.append(sectionId);
		resultBuffer.append("Codes : [");		
		for(String code : codes){
			resultBuffer.append("\"");
			resultBuffer.append(code);
			resultBuffer.append("\",");
		}
		// Removing final coma.
		if(!codes.isEmpty()){
			resultBuffer = resultBuffer.deleteCharAt(resultBuffer.length() - 1);
		}
		resultBuffer.append("],");
		resultBuffer.append("\n\r");
	}
}
