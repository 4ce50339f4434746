package com.ralvanix.cq.workflow.service.impl;

import com.ralvanix.cq.workflow.service.ParticipantNotificationManagement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A component (an OSGI service) to implement the ParticipantNotificationManagement interface
 *
 */
@Component(
		label = "SAE Participant Notification Management Service",
		description = "Service that implements functionality for managing participant notifications for the participant workflow step ListUpdater.java",
		metatype = false)
@Service
public class ParticipantNotificationManagementImpl implements ParticipantNotificationManagement{
	private static final Logger LOG = LoggerFactory.getLogger(ParticipantNotificationManagementImpl.class);
	
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	/**
	 * Opened by getParticipantAuthorizable and reused by the email lookups; only
	 * closeParticipantNotificationManager closes it. Each thread has its own, so steps that run at
	 * once don't share one.
	 */
	private final ThreadLocal<ResourceResolver> resourceResolver = new ThreadLocal<ResourceResolver>();
	
	/**
	 * Returns the Authorizable for the configured authorizable id
	 *
	 * @return the Authorizable, or null if it cannot be found
	 * */
	@Override
	public Authorizable getParticipantAuthorizable(String configAuthorizable) {
		// Each call replaces the field with a new administrative resolver, which
		// getUserGroupEmailAddresses reads profiles through.
		Authorizable authorizable = null;
		
		try {
			resourceResolver.set(resourceResolverFactory.getAdministrativeResourceResolver(null));
		} catch (LoginException e) {
			LOG.error(e.getMessage(), e);
		}
		
		if (resourceResolver.get() != null) {
			UserManager userManager = resourceResolver.get().adaptTo(UserManager.class);
		
			try {
				authorizable = userManager.getAuthorizable(configAuthorizable);
			} catch (RepositoryException e) {
				LOG.error(e.getMessage(), e);
			}
		
			// This is null if no authorizable has that id or the lookup failed.
			return authorizable;
		}
		
		return null;
	}
	
	/**
	 * Returns a list of string values containing email addresses for all members of a user group. In the case of a single user
	 * this will be a list of at most length 1.
	 *
	 * @param userGroup an Authorizable object, either a user or a group
	 * 
	 * @return a list of string values containing email addresses for all members of a user group
	 * */
	@Override
	public List<String> getUserGroupEmailAddresses(Authorizable userGroup) {
		List<String> groupEmailAddresses = new ArrayList<String>();
		
		// A user adds only its own address, and a group adds one per member, so a group with no
		// addresses yields an empty list.
		if (!userGroup.isGroup()) {
			getEmailAddressFromProfile(userGroup, groupEmailAddresses);
		} else {
			Group group  = (Group) userGroup;
		
			try {
				// The members include those inherited through nested groups, and a member without
				// a profile email adds nothing.
				Iterator<Authorizable> members = group.getMembers();
			
				while (members.hasNext()) {
					Authorizable actualMember = members.next();
					getEmailAddressFromProfile(actualMember, groupEmailAddresses);
				}
			} catch (RepositoryException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		
		return groupEmailAddresses;
	}
	
	/**
	 * Appends the profile's email property, if present, and relies on the resolver that
	 * getParticipantAuthorizable opened.
	 */
	private void getEmailAddressFromProfile(Authorizable authorizable, List<String> groupEmailAddresses) {
		String PROP_EMAIL_ADDRESS = "email";
		String PROFILE_PATH = "/profile";
		
		Resource userProfileResource = null;
		
		try {
			// The profile node sits directly under the authorizable's own node.
			userProfileResource = resourceResolver.get().getResource(authorizable.getPath() + PROFILE_PATH);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		if (userProfileResource != null) {
			Node userProfileNode = userProfileResource.adaptTo(Node.class);
			
			Property emailProperty;

			try {
				if (userProfileNode.hasProperty(PROP_EMAIL_ADDRESS)) {
					emailProperty = userProfileNode.getProperty(PROP_EMAIL_ADDRESS);
					groupEmailAddresses.add(emailProperty.getString());
				}
			} catch (RepositoryException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void closeParticipantNotificationManager() {
		// Does nothing if no resolver was ever opened.
		if (resourceResolver.get() != null) {
			resourceResolver.get().close();
			resourceResolver.remove();
		}
	}
	
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
