package com.ralvanix.cq.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper: serves a server interface from a plain object that holds only the members the
 * project calls. Any other member of the interface throws UnsupportedOperationException. Results
 * are served through the interface the caller expects, so one object can answer for the same
 * type of two APIs (com.day.cq.workflow and com.adobe.granite.workflow).
 */
public final class StandIn implements InvocationHandler {

	private final Class<?> type;
	private final Object target;

	private StandIn(Class<?> type, Object target) {
		this.type = type;
		this.target = target;
	}

	/**
	 * The interface served by the object.
	 */
	public static <T> T of(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class<?>[] { type },
				new StandIn(type, target)));
	}

	/**
	 * The object behind a stand-in, or the value itself when it is none.
	 */
	public static Object unwrap(Object value) {
		if (value != null && Proxy.isProxyClass(value.getClass())
				&& Proxy.getInvocationHandler(value) instanceof StandIn) {
			return ((StandIn) Proxy.getInvocationHandler(value)).target;
		}
		return value;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return target == unwrap(args[0]);
			}
			return method.invoke(target, args);
		}
		Method member = find(method);
		if (member == null) {
			throw new UnsupportedOperationException(type.getName() + "." + method.getName());
		}
		try {
			return serve(member.invoke(target, args), method.getGenericReturnType());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Method find(Method method) {
		Method found = null;
		for (Method candidate : target.getClass().getMethods()) {
			if (candidate.getName().equals(method.getName())
					&& candidate.getParameterCount() == method.getParameterCount()
					&& candidate.getDeclaringClass() != Object.class) {
				if (java.util.Arrays.equals(candidate.getParameterTypes(), method.getParameterTypes())) {
					return candidate;
				}
				found = found == null ? candidate : found;
			}
		}
		return found;
	}

	private static Object serve(Object value, Type expected) {
		Class<?> raw = (Class<?>) (expected instanceof ParameterizedType ? ((ParameterizedType) expected).getRawType()
				: expected instanceof Class ? expected : Object.class);
		if (value instanceof List && expected instanceof ParameterizedType) {
			List<Object> served = new ArrayList<Object>();
			for (Object element : (List<?>) value) {
				served.add(serve(element, ((ParameterizedType) expected).getActualTypeArguments()[0]));
			}
			return served;
		}
		if (value != null && raw.isInterface() && !raw.isInstance(value)) {
			return of(raw, unwrap(value));
		}
		return value;
	}
}
