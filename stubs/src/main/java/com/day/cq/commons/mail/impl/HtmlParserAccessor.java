package com.day.cq.commons.mail.impl;

import org.apache.sling.commons.html.HtmlParser;
import org.apache.sling.commons.html.internal.TagsoupHtmlParser;

/**
 * Stand-in for the server's holder of its HTML parser service, which the API jar's MailTemplate
 * reads but doesn't hold: it hands on to Sling's Tagsoup parser.
 */
public final class HtmlParserAccessor {

	public static final HtmlParser HTML_PARSER_INSTANCE = new TagsoupHtmlParser();

	private HtmlParserAccessor() {
	}
}
