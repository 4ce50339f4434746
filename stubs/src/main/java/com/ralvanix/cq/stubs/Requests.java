package com.ralvanix.cq.stubs;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.resource.api.JcrResourceConstants;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;

/**
 * Not a stand-in: sends the parts' tests' requests to a servlet registered from its descriptor,
 * the way the server dispatches them, with byte[] values as uploaded files.
 */
public final class Requests {

	private Requests() {
	}

	public static Map<String, Object> parameters(Object... pairs) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			parameters.put((String) pairs[i], pairs[i + 1]);
		}
		return parameters;
	}

	public static MockSlingHttpServletResponse send(AemContextImpl context, Servlet servlet, String method,
			Map<String, Object> parameters) throws Exception {
		context.registerInjectActivateService(servlet);
		context.request().setMethod(method);
		Map<String, Object> values = new HashMap<String, Object>(parameters);
		values.values().removeIf(value -> value instanceof byte[]);
		context.request().setParameterMap(values);
		for (Map.Entry<String, Object> file : parameters.entrySet()) {
			if (file.getValue() instanceof byte[]) {
				context.request().addRequestParameter(file.getKey(), (byte[]) file.getValue(), "application/octet-stream",
						file.getKey() + ".upload");
			}
		}
		servlet.service(context.request(), context.response());
		return context.response();
	}

	/**
	 * Sends a request as a user who was given no rights, through a resolver of that user's own
	 * session, as the server does for a logged-in caller.
	 */
	public static MockSlingHttpServletResponse sendAsVisitor(AemContextImpl context, Servlet servlet, String method,
			Map<String, Object> parameters) throws Exception {
		Session session = context.resourceResolver().adaptTo(Session.class);
		Users.create(session, "visitor", "visitor@example.com");
		Session visitor = session.impersonate(new SimpleCredentials("visitor", new char[0]));
		ResourceResolver resolver = context.getService(ResourceResolverFactory.class).getResourceResolver(
				Collections.<String, Object>singletonMap(JcrResourceConstants.AUTHENTICATION_INFO_SESSION, visitor));
		context.registerInjectActivateService(servlet);
		MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, context.bundleContext());
		request.setMethod(method);
		request.setParameterMap(parameters);
		MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
		servlet.service(request, response);
		return response;
	}
}
