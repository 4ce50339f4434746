/*
 * Holds one notification rule: a set of paths, a sender, a subject, a body and recipients, read
 * and written through plain accessors. updateEmailBodyForSend turns the stored body template into
 * the text to send. It fills the page-link and comment placeholders and converts line breaks to
 * HTML. It changes emailBody in place, so after one call the placeholders are gone and a second
 * call finds none to replace.
 */
package com.ralvanix.cq.workflow.domain;

import java.util.List;

public class UsersNotificationConfiguration {
	private static final String STR_PAGE_PATH_PLACEHOLDER = "[page-link]";
	private static final String STR_PAGE_COMMENT_PLACEHOLDER = "[comment]";
	/**
	 * This is a regex, not a literal. The CRLF alternative comes first, so a Windows break is
	 * replaced whole instead of leaving a stray carriage return before the tag.
	 */
	private static final String STR_LINE_BREAK = "(\\r\\n|\\n)";
	private static final String STR_HTML_LINE_BREAK = "<br/>";
	private static final String STR_HTML_LINK_OPEN = "<a href=\"";
	private static final String STR_HTML_LINK_TARGET = "\" target=\"_blank\">";
	private static final String STR_HTML_LINK_CLOSE = "</a>";


	private String id;
	private List<String> paths;
	private String emailAddressSender;
	private String emailSubject;
	private String emailBody;
	private List<String> emailAddresses;
	
	
	public String getId() {
		return id;
	}
	
	
	public void setId(String id) {
		this.id = id;
	}
	
	
	public List<String> getPaths() {
		return paths;
	}
	
	
	public void setPaths(List<String> paths) {
		this.paths = paths;
	}
	
	
	public String getEmailAddressSender() {
		return emailAddressSender;
	}
	
	
	public void setEmailAddressSender(String emailAddressSender) {
		this.emailAddressSender = emailAddressSender;
	}
	
	
	public String getEmailSubject() {
		return emailSubject;
	}
	
	
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}
	
	
	public String getEmailBody() {
		return emailBody;
	}
	
	
	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}
	
	
	public List<String> getEmailAddresses() {
		return emailAddresses;
	}
	
	
	public void setEmailAddresses(List<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public void updateEmailBodyForSend(String pagePath, String serverDomain, String contentMapping, String comment) {
		StringBuilder pageLinkBuilder = new StringBuilder();
		// Every occurrence of contentMapping is dropped, not only a leading one. For example, path
		// "/a/b/page" with mapping "/a/b" and domain "D" gives D/page as both the href and the
		// visible link text.
		pagePath = pagePath.replace(contentMapping, "");
		pageLinkBuilder.append(STR_HTML_LINK_OPEN);		
		pageLinkBuilder.append(serverDomain);
		pageLinkBuilder.append(pagePath);
		pageLinkBuilder.append(STR_HTML_LINK_TARGET);
		pageLinkBuilder.append(serverDomain);
		pageLinkBuilder.append(pagePath);
		pageLinkBuilder.append(STR_HTML_LINK_CLOSE);
		// A null comment makes replace throw NullPointerException before emailBody is reassigned.
		this.emailBody = this.emailBody.replace(STR_PAGE_PATH_PLACEHOLDER, pageLinkBuilder.toString()).replace(STR_PAGE_COMMENT_PLACEHOLDER, comment);
		this.emailBody = this.emailBody.replaceAll(STR_LINE_BREAK, STR_HTML_LINE_BREAK);
	}
	
}
