package com.ralvanix.cq.stubs;

import com.day.cq.tagging.TagManager;

import io.wcm.testing.mock.aem.MockAemAdapterFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.sling.api.adapter.AdapterFactory;

/**
 * Stand-in for the server's resolution of legacy tag paths: the server keeps its tags under
 * /content/cq:tags and still resolves paths under /etc/tags to them; aem-mock's tag manager
 * doesn't. The tag managers this adapter serves map such a path in resolve and hand every member
 * to aem-mock's tag manager.
 */
public final class LegacyTagPaths implements AdapterFactory {

	private static final String LEGACY_ROOT = "/etc/tags";
	private static final String ROOT = "/content/cq:tags";

	private final AdapterFactory tagManagers = new MockAemAdapterFactory();

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		final TagManager tagManager = tagManagers.getAdapter(adaptable, TagManager.class);
		if (tagManager == null || type != TagManager.class) {
			return null;
		}
		return type.cast(Proxy.newProxyInstance(LegacyTagPaths.class.getClassLoader(), new Class<?>[] { TagManager.class },
				(proxy, method, args) -> {
					if (method.getName().equals("resolve") && args[0] instanceof String
							&& ((String) args[0]).startsWith(LEGACY_ROOT)) {
						args[0] = ROOT + ((String) args[0]).substring(LEGACY_ROOT.length());
					}
					try {
						return method.invoke(tagManager, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}
}
