package com.ralvanix.cq.stubs;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Creates users the way the server's user admin does: a user with a profile node holding the
 * email, member of the given groups (created when absent).
 */
public final class Users {

	private Users() {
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
