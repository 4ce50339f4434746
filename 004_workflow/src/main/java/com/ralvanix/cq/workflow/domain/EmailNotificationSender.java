/*
 * Sends one email on its own thread, so the caller is not held up while the mail goes out. One
 * constructor prepares a template-based send and opens an administrative resource resolver for it.
 * The other carries a ready recipient list, sender, subject and body. Callers start the thread,
 * and run picks the path by whether a template config was given, then closes any resolver it
 * opened.
 */
package com.ralvanix.cq.workflow.domain;

import com.ralvanix.cq.workflow.util.EmailUtil;
import com.day.cq.mailer.MessageGatewayService;

import java.util.List;

import org.apache.commons.mail.EmailException;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotificationSender extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(EmailNotificationSender.class);
	
	private EmailTemplateConfig emailTemplateConfig;
	private MessageGatewayService messageGatewayService;
    private ResourceResolver	resourceResolver;
	private List<String> toRecipients;
    private String from;
    private String subject;
    private String message;
	
	public EmailNotificationSender(EmailTemplateConfig emailTemplateConfig, MessageGatewayService messageGatewayService, ResourceResolverFactory resourceResolverFactory) {
		super();
		this.emailTemplateConfig = emailTemplateConfig;
		this.messageGatewayService = messageGatewayService;
		try {
			// A failed login is logged and leaves the resolver null, so run skips the close step.
			this.resourceResolver =  resourceResolverFactory.getAdministrativeResourceResolver(null);
		} catch (LoginException e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	public EmailNotificationSender(MessageGatewayService messageGatewayService,
			List<String> toRecipients, String from, String subject,
			String message) {
		super();
		this.messageGatewayService = messageGatewayService;
		this.toRecipients = toRecipients;
		this.from = from;
		this.subject = subject;
		this.message = message;
	}

	@Override
	public void run() {
		// The plain-message constructor leaves this field null, which routes run to sendEmail.
		if(this.emailTemplateConfig != null) {
			EmailUtil.sendEmailFromTemplate(this.emailTemplateConfig, this.messageGatewayService, this.resourceResolver);
		} else {
			try {
				EmailUtil.sendEmail(this.messageGatewayService, this.toRecipients, this.from, this.subject, this.message);
			} catch (EmailException e) {
				// Only the message is logged, and the thread still ends normally.
				LOG.error(e.getMessage());
			}
		}
		
		if(this.resourceResolver != null) {
			this.resourceResolver.close();
		}
	}
	
}
