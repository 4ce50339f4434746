/*
 * Sends HTML email through the CQ mailer's MessageGatewayService, either from a given subject and
 * HTML body or from a mail template in the repository whose placeholders are filled from a map of
 * fields. Both paths turn recipient strings into InternetAddress objects with one shared helper. A
 * helper also renders a Throwable's stack trace as a string.
 */
package com.ralvanix.cq.workflow.util;

import com.ralvanix.cq.workflow.domain.EmailTemplateConfig;
import com.day.cq.commons.mail.MailTemplate;
import com.day.cq.mailer.MessageGateway;
import com.day.cq.mailer.MessageGatewayService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailUtil {

	private static final Logger LOG = LoggerFactory.getLogger(EmailUtil.class);

	/**
	 * A null service or a null gateway is only logged and the method returns normally; errors from
	 * setting the sender or from sending reach the caller as EmailException.
	 */
	public static void sendEmail(final MessageGatewayService messageGatewayService, final List<String> toRecipients,
			final String from, final String subject, final String message) throws EmailException {

		if (messageGatewayService != null) {
			LOG.info("Trying to send email");

			final MessageGateway<HtmlEmail> messageGateway = messageGatewayService.getGateway(HtmlEmail.class);
			LOG.info("messageGatewayService: " + messageGateway);
			final HtmlEmail email = new HtmlEmail();

			// Recipients are converted before the gateway check, so a null list fails with a
			// NullPointerException even when nothing would be sent.
			final List<InternetAddress> finalRecipients = getToRecipientsFromList(toRecipients);
			email.setTo(finalRecipients);
			email.setFrom(from);
			email.setSubject(subject);
			email.setHtmlMsg(message);

			if (messageGateway != null) {
				messageGateway.send(email);
				LOG.info("Email sent");
			} else {
				LOG.info("messageGateway object is null");
			}

		} else {
			LOG.error("messageGatewayService object is null");
		}
	}

	/**
	 * The gateway and template are obtained before the try block, so only failures from building
	 * the email onward are caught, logged and not rethrown.
	 */
	public static void sendEmailFromTemplate(final EmailTemplateConfig emailTemplateConfig,
			final MessageGatewayService messageGatewayService, final ResourceResolver resourceResolver) {
		final MessageGateway<HtmlEmail> messageGateway = messageGatewayService.getGateway(HtmlEmail.class);
		final Map<String, String> emailFields = emailTemplateConfig.getTemplateFields();

		final MailTemplate mailTemplate = MailTemplate.create(emailTemplateConfig.getEmailTemplatePath(),
				resourceResolver.adaptTo(Session.class));
		try {
			// Placeholders in the template are resolved by looking up their names in the config's
			// field map.
			final HtmlEmail email = mailTemplate.getEmail(StrLookup.mapLookup(emailFields),
					HtmlEmail.class);
			final List<InternetAddress> finalRecipients = getToRecipientsFromList(
					emailTemplateConfig.getToRecepients());
			final String emailFrom = emailTemplateConfig.getEmailFrom();
			// A non-blank configured sender replaces the template's sender; otherwise the
			// template's sender is kept.
			if (emailFrom != null && StringUtils.isNotBlank(emailFrom)) {
				email.setFrom(emailFrom);
			}
			email.setTo(finalRecipients);

			messageGateway.send(email);
		} catch (final Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Keeps input order and does not validate the strings; an empty list gives an empty list.
	 */
	private static List<InternetAddress> getToRecipientsFromList(final List<String> toRecipients) {
		final List<InternetAddress> finalRecipients = new ArrayList<InternetAddress>();
		for (final String recipientAddress : toRecipients) {
			final InternetAddress newInternetAddress = new InternetAddress();
			newInternetAddress.setAddress(recipientAddress);
			finalRecipients.add(newInternetAddress);
		}
		return finalRecipients;
	}

	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		// Writes the trace of the throwable and of its causes into the buffer, which is returned
		// as one multi-line string.
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

}
