/*
 * Builds JCR-SQL2 query strings over fixed repository subtrees and runs each through
 * RepositoryUtils with the caller's ResourceResolver, returning the list of strings it gives back.
 * Segments are found by their template under the segmentation tree. Experiences are found by a
 * full-text match of a segment path in their segment property. Teaser components and teaser pages
 * are found by resource type plus an exact property match. Each caller-supplied value goes through
 * escapeLiteral before it is placed between single quotes, and the class holds no state.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.dataaccess;

import com.ralvanix.cq.common.cq.utils.RepositoryUtils;

import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;

public class QueryManager {

    public List<String> getSegments(final ResourceResolver resourceResolver) {
	final StringBuilder queryBuilder = new StringBuilder();
	queryBuilder.append("SELECT * FROM [nt:base] AS s ");
	queryBuilder.append("WHERE ISDESCENDANTNODE([/etc/segmentation]) ");
	queryBuilder.append("and s.[cq:template] = '/libs/cq/personalization/templates/segment'");
	return RepositoryUtils.executeSql2Query(resourceResolver, queryBuilder.toString());
    }

    public List<String> getExperiencesLinkedToSegment(final ResourceResolver resourceResolver,
	    final String segmentPath) {
	final StringBuilder queryBuilder = new StringBuilder();
	queryBuilder.append("SELECT * FROM [nt:base] AS s ");
	queryBuilder.append("WHERE ISDESCENDANTNODE([/content/campaigns]) ");
	// CONTAINS is a full-text constraint, so this matches experiences by full-text search on the
	// segment property rather than by exact equality with the path.
	queryBuilder.append("and contains(s.[cq:segments], '");
	queryBuilder.append(escapeLiteral(segmentPath));
	queryBuilder.append("')");
	return RepositoryUtils.executeSql2Query(resourceResolver, queryBuilder.toString());
    }

    public List<String> getPagesLinkedToCampaign(final ResourceResolver resourceResolver,
	    final String campaignPath) {
	final StringBuilder queryBuilder = new StringBuilder();
	queryBuilder.append("SELECT * FROM [nt:base] AS s ");
	queryBuilder.append("WHERE ISDESCENDANTNODE([/content/aetna]) ");
	queryBuilder.append("and contains(s.[sling:resourceType], 'cq/personalization/components/teaser') ");
	// Same teaser query as getTouchpoints, narrowed to components whose campaignpath equals the
	// given path exactly.
	queryBuilder.append("AND s.campaignpath = '");
	queryBuilder.append(escapeLiteral(campaignPath));
	queryBuilder.append("'");
	return RepositoryUtils.executeSql2Query(resourceResolver, queryBuilder.toString());
    }

    public List<String> getTouchpoints(final ResourceResolver resourceResolver) {
	final StringBuilder queryBuilder = new StringBuilder();
	queryBuilder.append("SELECT * FROM [nt:base] AS s ");
	queryBuilder.append("WHERE ISDESCENDANTNODE([/content/aetna]) ");
	queryBuilder.append("and contains(s.[sling:resourceType], 'cq/personalization/components/teaser')");
	return RepositoryUtils.executeSql2Query(resourceResolver, queryBuilder.toString());
    }

    public List<String> getTeasersOfTouchpoint(final ResourceResolver resourceResolver, final String touchpointLocation) {
	final StringBuilder queryBuilder = new StringBuilder();
	queryBuilder.append("SELECT * FROM [nt:base] AS s ");
	queryBuilder.append("WHERE ISDESCENDANTNODE([/content/campaigns]) ");
	queryBuilder.append("and contains(s.[sling:resourceType], 'cq/personalization/components/teaserpage') ");
	queryBuilder.append("AND s.location = '");
	queryBuilder.append(escapeLiteral(touchpointLocation));
	queryBuilder.append("'");
	return RepositoryUtils.executeSql2Query(resourceResolver, queryBuilder.toString());
    }

    // Doubles single quotes so the value stays inside its string literal
    private static String escapeLiteral(final String value) {
	// A null value stays null; for example o'x becomes o''x, which the query reads back as o'x.
	return value == null ? null : value.replace("'", "''");
    }

}
