package com.ralvanix.cq.stubs;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import io.wcm.testing.mock.aem.MockAemAdapterFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Stand-in for the members of the server's tag manager that aem-mock's doesn't have: the server
 * keeps its tags under /content/cq:tags and still resolves paths under /etc/tags to them, finds
 * tags by title, and creates a tag by title in the default namespace. The tag managers this
 * adapter serves do these and hand every other member to aem-mock's tag manager.
 */
public final class TagManagerStandIn implements AdapterFactory {

	private static final String LEGACY_ROOT = "/etc/tags";
	private static final String ROOT = "/content/cq:tags";
	private static final String DEFAULT_NAMESPACE = "default:";

	private final AdapterFactory tagManagers = new MockAemAdapterFactory();

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		final TagManager tagManager = tagManagers.getAdapter(adaptable, TagManager.class);
		if (tagManager == null || type != TagManager.class) {
			return null;
		}
		final Session session = ((ResourceResolver) adaptable).adaptTo(Session.class);
		return type.cast(Proxy.newProxyInstance(TagManagerStandIn.class.getClassLoader(), new Class<?>[] { TagManager.class },
				(proxy, method, args) -> {
					if (method.getName().equals("findByTitle") && args.length == 1) {
						return findByTitle(tagManager, session, (String) args[0]);
					}
					if (method.getName().equals("createTagByTitle") && args.length == 1) {
						String title = (String) args[0];
						return tagManager.createTag(DEFAULT_NAMESPACE + JcrUtil.createValidName(title), title, null);
					}
					if (method.getName().equals("resolve") && ((String) args[0]).startsWith(LEGACY_ROOT)) {
						args[0] = ROOT + ((String) args[0]).substring(LEGACY_ROOT.length());
					}
					try {
						return method.invoke(tagManager, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	/**
	 * The tags whose title is the given one.
	 */
	private static TagManager.FindResults findByTitle(TagManager tagManager, Session session, String title) throws Exception {
		Query query = session.getWorkspace().getQueryManager().createQuery(
				"SELECT * FROM [cq:Tag] AS t WHERE ISDESCENDANTNODE(t, [" + ROOT + "]) AND t.[jcr:title] = $title", Query.JCR_SQL2);
		query.bindValue("title", session.getValueFactory().createValue(title));
		List<Tag> tags = new ArrayList<Tag>();
		for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext();) {
			tags.add(tagManager.resolve(nodes.nextNode().getPath()));
		}
		TagManager.FindResults results = new TagManager.FindResults();
		results.tags = tags.toArray(new Tag[0]);
		return results;
	}
}
