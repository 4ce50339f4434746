/*
 * Emails users when a page is activated. notifyUsersPageActivation reads the notification
 * configurations with an administrative resolver, normalizes the page path with cleanPagePath and
 * keeps the configurations whose paths prefix it. It hands each match to sendEmailNotifications,
 * which builds and starts one EmailNotificationSender per configuration with the .html link. The
 * resolver is closed in finally whether or not any sender is started.
 */
package com.ralvanix.cq.workflow.service.impl;

import com.ralvanix.cq.workflow.dataaccess.UsersNotificationDataAccess;
import com.ralvanix.cq.workflow.domain.EmailNotificationSender;
import com.ralvanix.cq.workflow.domain.UsersNotificationConfiguration;
import com.ralvanix.cq.workflow.service.UsersNotificationsService;
import com.day.cq.mailer.MessageGatewayService;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the UsersNotificationsService interface
 * 
 */
@Component(
		label = "SAE Users Notifications Service",
		description = "Service that implements functionality for SAE Users Notifications Service",
		metatype = false)
@Service
public class UsersNotificationsServiceImpl implements UsersNotificationsService {
	private static final Logger LOG = LoggerFactory.getLogger(UsersNotificationsServiceImpl.class); 
	/**
	 * Stripped from the incoming path before matching and appended again for the link passed to
	 * the senders.
	 */
	private final static String HTML_EXTENSION = ".html";
		
	@Reference
	private ResourceResolverFactory resourceResolverFactory;
	
	@Reference
	private MessageGatewayService messageGatewayService;
	
	@Override
	public void notifyUsersPageActivation(String pagePath, String serverDomain, String contentMapping, String comment) {
		UsersNotificationDataAccess usersNotificationDataAccess = new UsersNotificationDataAccess();
		ResourceResolver resourceResolver = null;
		
		try {
			resourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
			List<UsersNotificationConfiguration> configurations = usersNotificationDataAccess.getUsersNotificationConfigurations(resourceResolver);
			
			// An empty or null configuration list ends the call before the path is cleaned.
			if (configurations != null && configurations.size() > 0) {
				pagePath = cleanPagePath(pagePath);
				
				configurations = getMatchedConfigurations(pagePath, configurations);
				
				if (configurations.size() > 0) {
					sendEmailNotifications(pagePath + HTML_EXTENSION, serverDomain, contentMapping, configurations, comment);
				}
			}
		} catch (LoginException e) {
			LOG.error(e.getMessage(), e);
		} finally {
			if (resourceResolver != null && resourceResolver.isLive()) {
				resourceResolver.close();
			}
		}
	}
	
	/**
	 * Returns each configuration at most once, in input order; a configuration is kept when any of
	 * its paths is a plain string prefix of the page path, so /content/a matches /content/a/b.
	 */
	private List<UsersNotificationConfiguration> getMatchedConfigurations(String pagePath, List<UsersNotificationConfiguration> configurations) {
		List<UsersNotificationConfiguration> matchedConfigurations = new ArrayList<UsersNotificationConfiguration>();
		
		for (UsersNotificationConfiguration actualConfiguration : configurations) {
			List<String> actualPaths = actualConfiguration.getPaths();
			
			for (String actualPath : actualPaths) {
				if (pagePath.startsWith(actualPath)) {
					matchedConfigurations.add(actualConfiguration);
					// Stops at the first matching path so a configuration with several matching
					// paths is not added twice.
					break;
				}
			}
		}
		
		return matchedConfigurations;
	}
	
	private String cleanPagePath(String pagePath) {
		String STR_SLASH = "/";
		String STR_JCR_CONTENT = "jcr:content";
		
		// replace removes every occurrence, not only a suffix; for example
		// /content/site/page/jcr:content becomes /content/site/page/, the trailing slash is then
		// cut to give /content/site/page, and /content/site/page.html becomes /content/site/page.
		pagePath = pagePath.replace(HTML_EXTENSION,"");
		pagePath = pagePath.replace(STR_JCR_CONTENT,"");
		
		if (pagePath.endsWith(STR_SLASH)) {
			pagePath = pagePath.substring(0, pagePath.length() - 1);
		}
		
		return pagePath;
	}
	
	private void sendEmailNotifications(String pagePath, String serverDomain, String contentMapping, List<UsersNotificationConfiguration> configurations, String comment) {
		for (UsersNotificationConfiguration actualConfiguration : configurations) {
			// Called before getEmailBody so the sender gets the body built for this page, domain,
			// mapping and comment.
			actualConfiguration.updateEmailBodyForSend(pagePath, serverDomain, contentMapping, comment);
			
			EmailNotificationSender emailNotificationSender = new EmailNotificationSender(messageGatewayService, 
					actualConfiguration.getEmailAddresses(), 
					actualConfiguration.getEmailAddressSender(), 
					actualConfiguration.getEmailSubject(),
					actualConfiguration.getEmailBody());
			
			// Started once per matched configuration, so a page under the paths of two
			// configurations starts two senders.
			emailNotificationSender.start();
		}
	}
	
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // Only clears the field when the given factory is the one held.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
    
    protected void bindMessageGatewayService(MessageGatewayService messageGatewayService) {
        this.messageGatewayService = messageGatewayService;
    }

    protected void unbindMessageGatewayService(MessageGatewayService messageGatewayService) {
        // Same rule for the gateway service: a stale unbind leaves a newer binding in place.
        if (this.messageGatewayService == messageGatewayService) {
            this.messageGatewayService = null;
        }
    }
}
