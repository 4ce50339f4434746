/*
 * Runs the shared utilities on an Oak-backed AEM context: the state listing, SQL2 queries,
 * inherited node and property lookups, and link path resolution. Each test builds its content with
 * context.create(), calls one or more static utilities and checks what they return. The rule gives
 * every test a fresh repository, so no test sees content made by another.
 */
package com.ralvanix.cq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.day.cq.wcm.api.Page;
import com.ralvanix.cq.common.content.usstates.USStatesUtils;
import com.ralvanix.cq.common.content.usstates.usstates.entity.USState;
import com.ralvanix.cq.common.cq.utils.NodeUtils;
import com.ralvanix.cq.common.cq.utils.PageUtils;
import com.ralvanix.cq.common.cq.utils.RepositoryUtils;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.util.List;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job C1 and the utilities the other parts rest on, on an Oak repository.
 */
public class CommonUtilsTest {

  /**
   * JCR_OAK backs the context with an Oak repository, so JCR sessions and SQL2 queries work as
   * they do on a server.
   */
  @Rule
  public AemContext context = new AemContext(ResourceResolverType.JCR_OAK);

  @Test
  public void getStatesListsEachStateWithCodeAndName() {
    context.create().resource("/etc/aetna-common-content/us-states/al", "code", "AL", "name", "Alabama");
    context.create().resource("/etc/aetna-common-content/us-states/ak", "code", "AK", "name", "Alaska");
    // This node has no properties, yet the expected size is 3 and its code is null, so getStates
    // keeps a child whose properties are missing instead of skipping it.
    context.create().resource("/etc/aetna-common-content/us-states/none");

    List<USState> states = USStatesUtils.getStates(context.resourceResolver());

    assertEquals(3, states.size());
    // The index checks expect getStates to return the children in the order they were created.
    assertEquals("AL", states.get(0).getCode());
    assertEquals("Alaska", states.get(1).getName());
    assertNull(states.get(2).getCode());
  }

  @Test
  public void getStatesWithoutContentIsEmpty() {
    // With no states node created at all, getStates gives an empty list, not null.
    assertTrue(USStatesUtils.getStates(context.resourceResolver()).isEmpty());
  }

  @Test
  public void executeSql2QueryGivesThePathsOfTheHitsAndNothingOnABadQuery() throws Exception {
    context.create().resource("/content/q/a", "kind", "x");
    context.create().resource("/content/q/b", "kind", "x");
    context.create().resource("/content/q/c", "kind", "y");
    // The commit saves the new nodes, because a JCR query only finds saved content.
    context.resourceResolver().commit();

    // Only a and b have kind x, and c has y, so two paths come back.
    List<String> paths = RepositoryUtils.executeSql2Query(context.resourceResolver(),
        "SELECT * FROM [nt:base] WHERE ISDESCENDANTNODE([/content/q]) AND [kind] = 'x' ORDER BY [jcr:path]");
    assertEquals(2, paths.size());
    assertTrue(paths.contains("/content/q/a") && paths.contains("/content/q/b"));

    // A malformed statement gives an empty list instead of an exception.
    assertTrue(RepositoryUtils.executeSql2Query(context.resourceResolver(), "SELECT FROM WHERE").isEmpty());
  }

  @Test
  public void inheritedLookupsWalkUpThePageTree() {
    // Only the root page and the grandchild set analytics. The child sets nothing, so a lookup
    // from the child has to reach the root.
    Page root = context.create().page("/content/site", null, "analytics", "root-value");
    // The interstitial node sits under the root page's jcr:content, two pages above grandChild.
    context.create().resource(root.getContentResource().getPath() + "/interstitial");
    Page child = context.create().page("/content/site/child");
    Page grandChild = context.create().page("/content/site/child/grand", null, "analytics", "own-value");

    // The lookup walks from grand to child to site and returns the content path of the first page
    // that has the node.
    assertEquals("/content/site/jcr:content/interstitial", NodeUtils.getInheritedNodeReference(grandChild, "interstitial"));
    assertNull(NodeUtils.getInheritedNodeReference(grandChild, "missing"));
    assertEquals("root-value", NodeUtils.getInheritedProperty(child.getContentResource(), "analytics", "none"));
    // The grandchild's own value beats the root's, so the walk stops at the nearest page that has
    // the property.
    assertEquals("own-value", NodeUtils.getInheritedProperty(grandChild.getContentResource(), "analytics", "none"));
    assertEquals("none", NodeUtils.getInheritedProperty(child.getContentResource(), "missing", "none"));
    // The typed overload gives the single string value as a one-element array.
    String[] values = NodeUtils.getInheritedProperty(child.getContentResource(), "analytics", String[].class);
    assertEquals("root-value", values[0]);
  }

  @Test
  public void resolvedPathsKeepExternalLinksAndMapRepositoryPaths() {
    context.create().page("/content/site");
    context.request().setServerName("www.example.com");
    // Port 8080 is neither 80 nor 443, so getMappedAbsoutePath keeps ":8080" in the result.
    context.request().setServerPort(8080);

    assertEquals("#", PageUtils.getResolvedPath("", "#", context.request(), null));
    assertEquals("mailto:a@b.com", PageUtils.getResolvedPath("mailto:a@b.com", "#", context.request(), null));
    // "#top" is split off, ".html" is added because the last segment "site" has no dot, and then
    // "#top" is put back.
    assertEquals("/content/site.html#top", PageUtils.getResolvedPath("/content/site#top", "#", context.request(), null));
    // The last segment a.pdf already has a dot, so no ".html" is added.
    assertEquals("/content/dam/a.pdf", PageUtils.getResolvedPath("/content/dam/a.pdf", "#", context.request(), null));
    assertEquals("http://www.example.com:8080/content/dam/a.jpg",
        PageUtils.getMappedAbsoutePath("/content/dam/a.jpg", context.request()));
    // The href read from the resource goes through the same resolution as getResolvedPath, so
    // "/content/site" becomes "/content/site.html".
    assertEquals("/content/site.html", NodeUtils.getInheritedResolvedPathProperty(
        context.create().resource("/content/site/jcr:content/link", "href", "/content/site"), "href", "#",
        context.request(), null));
    // A path under jcr:content and a plain page path both give the page path plus ".html".
    assertEquals("/content/site/page.html", NodeUtils.getResourcePage("/content/site/page/jcr:content/par"));
    assertEquals("/content/site/page.html", NodeUtils.getResourcePage("/content/site/page"));
  }
}
