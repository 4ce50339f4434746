/*
 * Serialises form-generation data into indented XML strings using the JDK DOM and transformer
 * APIs. writeXmlFile turns a list of StateSectionEntry trees into business elements, with
 * createStateSectionElement recursing through child entries and createXmlEntry emitting form
 * elements for each node. writePrecertificationXmlFile turns a map of section numbers to code
 * lists into section elements holding comma-joined codes. Both stamp the root element with the
 * current date and, if the parser or transformer fails, print the stack trace and return null.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.dataaccess;

import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.KeyValueEntry;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.StateSectionEntry;
import com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity.XmlFormEntry;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XmlHandler {
	private static final String INDENT_YES = "yes";
	/**
	 * Transformer output property key, honoured by the JDK's default transformer, that sets how
	 * many spaces each nesting level is indented; it only matters together with OutputKeys.INDENT.
	 */
	private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
	private static final String INDENT_AMOUNT_VALUE = "4";
	private static final String ELEMENT_DOCUMENT = "document";
	private static final String ELEMENT_FORM = "form";	
	private static final String ELEMENT_SUPERSECTION = "super-section";
	private static final String ELEMENT_INTRODUCTION_HEADER = "introduction-header";
	private static final String ELEMENT_INTRODUCTION_TEXT = "introduction-text";
	private static final String ELEMENT_NAME = "name";
	private static final String ELEMENT_CODES = "codes";
	private static final String ELEMENT_INDEX = "index";
	private static final String ELEMENT_SPECIAL_BUSINESS = "special-business";
	private static final String ELEMENT_URL = "url";
	private static final String ELEMENT_NOTES = "notes";
	private static final String ELEMENT_INTERSTITIAL = "interstitial";
	/**
	 * Indexed by nesting level: 0 business, 1 state, 2 section, 3 subsection;
	 * createStateSectionElement uses the current level as the index, so undescribed entries must
	 * not nest below level 3.
	 */
	private static final String[] ELEMENT_NAMES = new String[] { "business", "state", "section", "subsection"};
	
	/**
	 * Produces a document root with one business element per list entry, in list order; an empty
	 * list yields only the root with its date attribute.
	 */
	public String writeXmlFile(List<StateSectionEntry> formEntries){
		String STR_GENERATED_DATE = "date-generated";
		
        try {
        	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        	Document doc = dBuilder.newDocument();
        	
        	TransformerFactory transformerFactory = TransformerFactory.newInstance();
        	Transformer transformer = transformerFactory.newTransformer();
        	
        	StringWriter writer = new StringWriter();
        	
        	Element rootElement = doc.createElement(ELEMENT_DOCUMENT);
            doc.appendChild(rootElement);
            
            rootElement.setAttribute(STR_GENERATED_DATE, Calendar.getInstance().getTime().toString());
                        
            for(StateSectionEntry formEntry : formEntries){
        		Element businessElement = doc.createElement(ELEMENT_NAMES[0]);
        		businessElement.setAttribute(ELEMENT_NAME, formEntry.getName());
        		
        		// The attribute is written only when the flag is true, so its absence means false.
        		if(formEntry.isSpecialBusiness()){
        			businessElement.setAttribute(XmlHandler.ELEMENT_SPECIAL_BUSINESS, Boolean.toString(formEntry.isSpecialBusiness()));
        		}
        		
        		createStateSectionElement(doc, formEntry, rootElement, 1, businessElement);
                
                rootElement.appendChild(businessElement);
            }
            
            transformer.setOutputProperty(OutputKeys.INDENT, INDENT_YES);
        	transformer.setOutputProperty(INDENT_AMOUNT, INDENT_AMOUNT_VALUE);
        	
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			
			return writer.getBuffer().toString();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Adds one child to parentElement per entry of formEntry, in list order. An entry with any
	 * key/value pairs becomes a bare entry element, and its name, description, forms and children
	 * are not written. Otherwise an entry with a non-blank description becomes a super-section
	 * holding an introduction-header (name) and introduction-text (description); one without
	 * becomes ELEMENT_NAMES[level] with a name attribute. Its forms and nested entries are then
	 * built inside it.
	 */
	private void createStateSectionElement(Document doc, StateSectionEntry formEntry, Element rootElement,
			int level, Element parentElement) {				
		
		List<StateSectionEntry> actualStatesEntries = formEntry.getEntries();
		
    	for(StateSectionEntry actualEntry : actualStatesEntries){
    		if(actualEntry.getValues().isEmpty()){
    			String actualElementXmlName = null;
        		    			
    			if(StringUtils.isNotBlank(actualEntry.getDescription())){
        			actualElementXmlName = ELEMENT_SUPERSECTION;
        			// level is the method parameter, so this reset also holds for every later
        			// sibling in the loop: at level 2, a plain sibling after a super-section
        			// becomes a state rather than a section, and the super-section's own children
        			// start at level 2.
        			level = 1;
        		}
        		else{
        			actualElementXmlName = ELEMENT_NAMES[level];
        		}
        				
    			Element actualElement = doc.createElement(actualElementXmlName);
    			
    			if(StringUtils.isNotBlank(actualEntry.getDescription())){    				
    				Element introHeaderElement = doc.createElement(ELEMENT_INTRODUCTION_HEADER);
    				Element introTextElement = doc.createElement(ELEMENT_INTRODUCTION_TEXT);
    				
    				Text introHeaderTextElement = doc.createTextNode(actualEntry.getName());
    				Text introTextTextElement = doc.createTextNode(actualEntry.getDescription());
    				
    				introHeaderElement.appendChild(introHeaderTextElement);
    				introTextElement.appendChild(introTextTextElement);
    				
    				actualElement.appendChild(introHeaderElement);
    				actualElement.appendChild(introTextElement);
    			}
    			else{
    				actualElement.setAttribute(ELEMENT_NAME, actualEntry.getName());
    			}
    				
        		if(actualEntry.getEntries().size()>0){    					
					// Forms are added before recursing, so they come ahead of nested elements
					// inside this element.
					if(actualEntry.getXmlEntries().size() > 0){
						createXmlEntry(doc, actualEntry, actualElement);
					}
    				
					createStateSectionElement(doc, actualEntry, rootElement, level + 1 , actualElement);
        		}
        		else{
        			createXmlEntry(doc, actualEntry, actualElement);
    			}	
    			
        		parentElement.appendChild(actualElement);
    		}
    		else{
    			List<KeyValueEntry> valueMap = actualEntry.getValues();
    			
    			// Example: pairs (code, 123) and (label, X) give an entry element containing a
    			// value element named code with text 123, then one named label with text X.
    			Element entryElement = doc.createElement("entry");
    			
    			for(KeyValueEntry keyValueEntry : valueMap){    				
    				Element valueElement = doc.createElement("value");
    				valueElement.setAttribute(ELEMENT_NAME, keyValueEntry.getKey());
    				
    				Text valueTextElement = doc.createTextNode(keyValueEntry.getValue());
    				
    				valueElement.appendChild(valueTextElement);
    				entryElement.appendChild(valueElement);
    			}
    			
    			parentElement.appendChild(entryElement);
			}
    	}
	}
	
	/**
	 * Appends one form element per XmlFormEntry to xmlElement, in list order, each holding name
	 * and url, then notes when present and interstitial when flagged.
	 */
	private void createXmlEntry(Document doc, StateSectionEntry actualSectionEntry, Element xmlElement){
		for(XmlFormEntry xmlEntry : actualSectionEntry.getXmlEntries()){
			Element formElement = doc.createElement(ELEMENT_FORM);
			Element nameElement = doc.createElement(ELEMENT_NAME);
			Element urlElement = doc.createElement(ELEMENT_URL);
			
			// The registered-sign character is replaced with span markup, but since it goes into a
			// text node the transformer escapes its angle brackets and ampersand, so the output
			// carries that markup as escaped text.
			Text nameTextElement = doc.createTextNode(xmlEntry.getName().replace("\u00AE", "<span class=\"sup\">&reg;</span>"));
			Text urlTextElement = doc.createTextNode(xmlEntry.getUrl());
			
			String entryNotes = xmlEntry.getNotes();
			
			nameElement.appendChild(nameTextElement);
			urlElement.appendChild(urlTextElement);
			
			formElement.appendChild(nameElement);
			formElement.appendChild(urlElement);
			
			// StringUtils.isEmpty is true for null and "", so both skip the notes element, while
			// whitespace-only notes are still written.
			if(! StringUtils.isEmpty(entryNotes)){
				Element notesElement = doc.createElement(ELEMENT_NOTES);
				
				Text notesTextElement = doc.createTextNode(entryNotes);
				notesElement.appendChild(notesTextElement);
				
				formElement.appendChild(notesElement);
			}
			
			// Written only when true, with the text "true"; false leaves the element out.
			if(xmlEntry.isInterstitial()){
				Element interstitialElement = doc.createElement(ELEMENT_INTERSTITIAL);
				
				Text interstitialTextElement = doc.createTextNode("true");				
				interstitialElement.appendChild(interstitialTextElement);
				
				formElement.appendChild(interstitialElement);
			}
			
			xmlElement.appendChild(formElement);
		}
	}
	
	/**
	 * Writes one section element per map key, in key iteration order, with an index attribute and
	 * a codes child holding the codes joined by commas. Example: 2 mapped to ["A1","B2"] gives a
	 * section with index 2 whose codes text is A1,B2; an empty list gives an empty codes element.
	 */
	public String writePrecertificationXmlFile(Map<Integer, List<String>> codeEntries){
		String STR_GENERATED_DATE = "date-generated";
		try {
        	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        	Document doc = dBuilder.newDocument();
        	
        	TransformerFactory transformerFactory = TransformerFactory.newInstance();
        	Transformer transformer = transformerFactory.newTransformer();
        	
        	StringWriter writer = new StringWriter();
        	
        	Element rootElement = doc.createElement(ELEMENT_DOCUMENT);
            doc.appendChild(rootElement);
            
            rootElement.setAttribute(STR_GENERATED_DATE, Calendar.getInstance().getTime().toString());
            
            Set<Integer> sections = codeEntries.keySet();
            
            for(Integer sectionIndex : sections){
            	Element sectionElement = doc.createElement(ELEMENT_NAMES[2]);
            	sectionElement.setAttribute(ELEMENT_INDEX, sectionIndex.toString());
            	
            	Element codeElement = doc.createElement(ELEMENT_CODES);            			
            	sectionElement.appendChild(codeElement);
            	
            	StringBuffer codes = new StringBuffer();
            	
            	for(String code : codeEntries.get(sectionIndex)){            		
            		codes.append(code);
            		codes.append(",");
            	}
            	
            	// Removing final comma.
            	if(codes.length() > 0){
            		// Reached only after at least one code was appended; for an empty list,
            		// deleting at index -1 would throw StringIndexOutOfBoundsException.
            		codes = codes.deleteCharAt(codes.length()-1);
            	}

            	Text codesTextElement = doc.createTextNode(codes.toString());
            	codeElement.appendChild(codesTextElement);
            	
            	rootElement.appendChild(sectionElement);            	
            }
            
            transformer.setOutputProperty(OutputKeys.INDENT, INDENT_YES);
        	transformer.setOutputProperty(INDENT_AMOUNT, INDENT_AMOUNT_VALUE);
        	
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			
			return writer.getBuffer().toString();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		}
		return null;
	}
}
