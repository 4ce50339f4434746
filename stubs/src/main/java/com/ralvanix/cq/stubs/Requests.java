package com.ralvanix.cq.stubs;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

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
}
