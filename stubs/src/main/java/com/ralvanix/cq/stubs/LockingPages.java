package com.ralvanix.cq.stubs;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;

import io.wcm.testing.mock.aem.MockAemAdapterFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.Principal;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.lock.LockManager;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;

/**
 * Stand-in for the page locking of the server: aem-mock's pages throw for isLocked, getLockOwner
 * and unlock. The pages this adapter serves answer those from the JCR lock on the page's
 * jcr:content, through Oak's LockManager, and hand every other member to aem-mock's page.
 */
public final class LockingPages implements AdapterFactory {

	private final AdapterFactory pages = new MockAemAdapterFactory();

	/**
	 * Locks the page's content in a session of the owner, the way an author, who may read and
	 * lock the page, locks it.
	 */
	public static void lock(Session session, String pagePath, String owner) throws RepositoryException {
		Node content = session.getNode(pagePath + "/jcr:content");
		content.addMixin("mix:lockable");
		Principal principal = ((JackrabbitSession) session).getUserManager().getAuthorizable(owner).getPrincipal();
		AccessControlUtils.addAccessControlEntry(session, pagePath, principal,
				new String[] { Privilege.JCR_READ, Privilege.JCR_LOCK_MANAGEMENT }, true);
		session.save();
		Session ownerSession = session.impersonate(new SimpleCredentials(owner, new char[0]));
		ownerSession.getWorkspace().getLockManager().lock(content.getPath(), false, false, Long.MAX_VALUE, owner);
		ownerSession.logout();
	}

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		final Page page = pages.getAdapter(adaptable, Page.class);
		if (page == null || type != Page.class) {
			return null;
		}
		final Session session = ((Resource) adaptable).getResourceResolver().adaptTo(Session.class);
		final String contentPath = page.getPath() + "/jcr:content";
		return type.cast(Proxy.newProxyInstance(LockingPages.class.getClassLoader(), new Class<?>[] { Page.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "isLocked":
						return session.nodeExists(contentPath) && session.getWorkspace().getLockManager().isLocked(contentPath);
					case "getLockOwner":
						LockManager lockManager = session.getWorkspace().getLockManager();
						return lockManager.isLocked(contentPath) ? lockManager.getLock(contentPath).getLockOwner() : null;
					case "unlock":
						try {
							LockManager locks = session.getWorkspace().getLockManager();
							locks.addLockToken(contentPath);
							locks.unlock(contentPath);
						} catch (RepositoryException e) {
							throw new WCMException(e);
						}
						return null;
					default:
						try {
							return method.invoke(page, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
	}
}
