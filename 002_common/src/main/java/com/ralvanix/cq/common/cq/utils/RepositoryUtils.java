/*
 * Runs a JCR-SQL2 query through the session behind a Sling resource resolver and returns the path
 * of each matching node in result order. The one static method keeps no state; each call adapts
 * the resolver to a session, builds and executes the query, then collects the paths.
 */
package com.ralvanix.cq.common.cq.utils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for Repository.
 * 
 */
public final class RepositoryUtils {

  /**
   * Logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(RepositoryUtils.class);

  private RepositoryUtils() {
  }

  /**
   * Execute an SQL query
   * 
   * @param resourceResolver
   * @param sql2Query
   * @return
   */
  public static List<String> executeSql2Query(ResourceResolver resourceResolver, String sql2Query) {
    List<String> results = new ArrayList<String>();

    try {
      Session session = resourceResolver.adaptTo(Session.class);
      QueryManager queryManager = session.getWorkspace().getQueryManager();
      Query query = queryManager.createQuery(sql2Query, Query.JCR_SQL2);
      QueryResult queryResult = query.execute();
      if (queryResult != null) {
        NodeIterator resultIterator = queryResult.getNodes();
        while (resultIterator.hasNext()) {
          results.add(resultIterator.nextNode().getPath());
        }
      }
    } catch (RepositoryException e) {
      // A malformed query or repository error is logged, and the call returns the paths gathered
      // before the failure, or none if it failed before iterating.
      LOG.error(e.getMessage(), e);
    }

    return results;

  }

}
