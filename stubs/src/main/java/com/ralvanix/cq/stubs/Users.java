package com.ralvanix.cq.stubs;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Stand-in for the server's user administration: adapts a ResourceResolver to the repository's
 * UserManager, as the server's Jackrabbit user manager bundle does, and creates users the way its
 * user admin does: a user with a profile node holding the email, member of the given groups
 * (created when absent).
 */
public final class Users implements AdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		try {
			Session session = ((ResourceResolver) adaptable).adaptTo(Session.class);
			return type == UserManager.class && session instanceof JackrabbitSession
					? type.cast(((JackrabbitSession) session).getUserManager()) : null;
		} catch (RepositoryException e) {
			return null;
		}
	}

	public static User create(Session session, String id, String email, String... groups) throws Exception {
		UserManager userManager = ((JackrabbitSession) session).getUserManager();
		Authorizable existing = userManager.getAuthorizable(id);
		User user = existing != null ? (User) existing : userManager.createUser(id, id);
		Node profile = JcrUtils.getOrAddNode(session.getNode(user.getPath()), "profile", "nt:unstructured");
		profile.setProperty("email", email);
		for (String groupId : groups) {
			Authorizable group = userManager.getAuthorizable(groupId);
			((Group) (group != null ? group : userManager.createGroup(groupId))).addMember(user);
		}
		session.save();
		return user;
	}
}
