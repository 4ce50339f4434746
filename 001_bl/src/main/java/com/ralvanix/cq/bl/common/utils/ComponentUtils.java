package com.ralvanix.cq.bl.common.utils;

/**
 * Class with useful methods for general authoring components
 */

public final class ComponentUtils {
	
	private ComponentUtils(){
	
	}
	
	/**
	 * @param htmlTitle
	 * @return the associated value with a "HTML-type" Title
	 */
	public static String htmlTitleToValue(String htmlTitle){
		if(htmlTitle != null){
			return htmlTitle.replaceAll(" ", "-").replaceAll("[^A-Za-z0-9-]", "").toLowerCase();
		}else{
			return "";
		}
	}

}
