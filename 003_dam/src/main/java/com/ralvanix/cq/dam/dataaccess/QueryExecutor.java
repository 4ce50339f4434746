package com.ralvanix.cq.dam.dataaccess;

import com.ralvanix.cq.common.cq.utils.RepositoryUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;

public class QueryExecutor {

	/**
	 * Returns an empty list for a null path or one containing ']'. Otherwise it queries for
	 * dam:Asset nodes below that path.
	 */
	public List<String> getDamAssets(ResourceResolver resourceResolver, String path) {
		if (!isValidPath(path)) {
			return new ArrayList<String>();
		}
		final String STR_QUERY = "SELECT * FROM [nt:base] AS file WHERE ISDESCENDANTNODE([" + path +"]) and file.[jcr:primaryType] = 'dam:Asset'";
		return RepositoryUtils.executeSql2Query(resourceResolver, STR_QUERY);
	}

	// A bracketed JCR-SQL2 path ends at the first ']', which is not allowed in a repository path
	private static boolean isValidPath(String path) {
		return path != null && path.indexOf(']') < 0;
	}
	
}
