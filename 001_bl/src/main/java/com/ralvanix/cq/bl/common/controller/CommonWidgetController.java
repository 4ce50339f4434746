/*
 * Abstract base that holds the Sling request and JSP page context for widget controllers; callers
 * must set both through the setters before subclasses use them, since each getter returns null
 * until its setter runs.
 */
package com.ralvanix.cq.bl.common.controller;

import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;

public abstract class CommonWidgetController {

	public static final String HASH = "#";
	public static final String OPEN_BRACE = "{";
	public static final String CLOSE_BRACE = "}";
	
	private SlingHttpServletRequest slingRequest;
	private PageContext pageContext;
	
	public SlingHttpServletRequest getSlingRequest() {
		return slingRequest;
	}

	public void setSlingRequest(SlingHttpServletRequest slingRequest) {
		this.slingRequest = slingRequest;
	}
	
	public PageContext getPageContext() {
		return pageContext;
	}

	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}
}
