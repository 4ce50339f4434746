/*
 * Turns the child nodes of a slideshow resource's "home-slideshow-items" child into pagination
 * items, each with a sequential id, a heading, a subheading and an onclick value. Only children
 * with a "layout" property are used, and each text falls back from its pagination-specific
 * property to the plain one, then to an empty string. A null resource or a missing wrapper child
 * yields an empty list, and a repository error yields the items built so far, rather than an
 * exception.
 */
package com.ralvanix.cq.bl.components.homeslideshow.controller;

import com.ralvanix.cq.bl.components.homeslideshow.entity.HomeSlideshowItem;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeSlideshowController {

	private static final Logger LOG = LoggerFactory.getLogger(HomeSlideshowController.class);

	public List<HomeSlideshowItem> generateHomeSlideshowPagination(Resource homeSlideshowResource) {

		final String NODE_HOME_SLIDESHOW_ITEMS = "home-slideshow-items";
		final String PROP_LAYOUT = "layout";
		final String PROP_HEADING = "heading";
		final String PROP_SUBHEADING = "subheading";
		final String PROP_PAGINATION_HEADING = "paginationheading";
		final String PROP_PAGINATION_SUBHEADING = "paginationsubheading";
		final String PROP_PAGINATION_ONCLICK = "paginationonclick";

		List<HomeSlideshowItem> slideshowItems = new ArrayList<>();

		if (homeSlideshowResource != null) {

			Resource homeSlideshowItemsWrapperResource = homeSlideshowResource.getChild(NODE_HOME_SLIDESHOW_ITEMS);

			if (homeSlideshowItemsWrapperResource != null) {

				Node homeSlideshowNode = homeSlideshowItemsWrapperResource.adaptTo(Node.class);

				try {
					String paginationHeading = "";
					String paginationSubheading = "";
					String paginationOnClick = "";
					int itemCount = 0;

					NodeIterator homeSlideshowIterator = homeSlideshowNode.getNodes();
					while (homeSlideshowIterator.hasNext()) {

						Node actualSlideshowItemNode = homeSlideshowIterator.nextNode();

						// Reset for each child so a value from the previous slide never carries
						// over to one lacking the property.
						paginationHeading = "";
						paginationSubheading = "";
						paginationOnClick = "";

						// Children without "layout" are skipped and do not consume an id.
						if (actualSlideshowItemNode.hasProperty(PROP_LAYOUT)) {

							HomeSlideshowItem homeSlideshowItem = new HomeSlideshowItem();

							// The pagination heading wins over the plain heading; with neither,
							// the empty string stays.
							if (actualSlideshowItemNode.hasProperty(PROP_PAGINATION_HEADING)) {
								paginationHeading = actualSlideshowItemNode.getProperty(PROP_PAGINATION_HEADING)
										.getString();

							} else if (actualSlideshowItemNode.hasProperty(PROP_HEADING)) {
								paginationHeading = actualSlideshowItemNode.getProperty(PROP_HEADING).getString();
							}

							if (actualSlideshowItemNode.hasProperty(PROP_PAGINATION_SUBHEADING)) {

								paginationSubheading = actualSlideshowItemNode
										.getProperty(PROP_PAGINATION_SUBHEADING).getString();
							} else if (actualSlideshowItemNode.hasProperty(PROP_SUBHEADING)) {
								paginationSubheading = actualSlideshowItemNode.getProperty(PROP_SUBHEADING)
										.getString();
							}

							// Onclick has no fallback property, so it stays empty unless
							// "paginationonclick" is set.
							if (actualSlideshowItemNode.hasProperty(PROP_PAGINATION_ONCLICK)) {
								paginationOnClick = actualSlideshowItemNode.getProperty(PROP_PAGINATION_ONCLICK)
										.getString();
							}

							// Ids count only kept items: three children with layout, without
							// layout, with layout get ids 0 and 1.
							homeSlideshowItem.setId(itemCount++);
							homeSlideshowItem.setPaginationHeading(paginationHeading);
							homeSlideshowItem.setPaginationSubheading(paginationSubheading);
							homeSlideshowItem.setPaginationOnClick(paginationOnClick);

							slideshowItems.add(homeSlideshowItem);
						}
					}
				} catch (RepositoryException e) {
					// An error ends the iteration; items already added are still returned.
					LOG.error(e.getMessage());

				}
			}
		}

		return slideshowItems;
	}
}
