package com.ralvanix.cq.bl.components.analytics.entity;

import com.ralvanix.cq.bl.widgets.entity.MetaTagProperty;

/**
 * A WebTrends meta tag of a page: its name and content.
 */
public class WebTreandsMetadata extends MetaTagProperty {

	public WebTreandsMetadata(String name, String content) {
		super(name, content);
	}
}
