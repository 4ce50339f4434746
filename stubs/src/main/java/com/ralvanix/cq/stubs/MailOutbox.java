package com.ralvanix.cq.stubs;

import com.day.cq.mailer.MessageGatewayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

/**
 * Stand-in for the mail service of the server (com.day.cq.mailer MessageGatewayService and its
 * MessageGateway): instead of speaking SMTP, each sent mail (from, to, subject, body) is kept in
 * this outbox, which the host prints and the tests read.
 */
public final class MailOutbox {

	private static final List<String> MAILS = new ArrayList<String>();

	private MailOutbox() {
	}

	public static MessageGatewayService service() {
		return StandIn.of(MessageGatewayService.class, new Gateways());
	}

	/**
	 * The mails sent so far, each as "From:", "To:", "Subject:" lines and the body.
	 */
	public static List<String> getMails() {
		synchronized (MAILS) {
			return new ArrayList<String>(MAILS);
		}
	}

	/**
	 * Waits up to ten seconds for the outbox to hold that many mails, since the parts send from
	 * their own threads; returns the mails.
	 */
	public static List<String> await(int count) throws InterruptedException {
		synchronized (MAILS) {
			long end = System.currentTimeMillis() + 10000;
			while (MAILS.size() < count && System.currentTimeMillis() < end) {
				MAILS.wait(100);
			}
			return new ArrayList<String>(MAILS);
		}
	}

	public static void clear() {
		synchronized (MAILS) {
			MAILS.clear();
		}
	}

	public static class Gateways {
		public Object getGateway(Class<?> type) {
			return Email.class.isAssignableFrom(type) ? new Gateway() : null;
		}
	}

	public static class Gateway {
		public boolean handles(Class<?> type) {
			return Email.class.isAssignableFrom(type);
		}

		public void send(Object message) throws EmailException, IOException, MessagingException {
			Email email = (Email) message;
			// The server's mail service fills in its configured sender when a mail has none.
			if (email.getFromAddress() == null) {
				email.setFrom("workflow@localhost");
			}
			email.setHostName("localhost");
			email.buildMimeMessage();
			String mail = "From: " + email.getFromAddress() + "\nTo: " + email.getToAddresses() + "\nSubject: "
					+ email.getSubject() + "\n\n" + text(email.getMimeMessage());
			synchronized (MAILS) {
				MAILS.add(mail);
				MAILS.notifyAll();
			}
		}

		private static String text(Part part) throws IOException, MessagingException {
			Object content = part.getContent();
			if (content instanceof Multipart) {
				Multipart multipart = (Multipart) content;
				for (int i = 0; i < multipart.getCount(); i++) {
					BodyPart bodyPart = multipart.getBodyPart(i);
					String text = text(bodyPart);
					if (!text.isEmpty()) {
						return text;
					}
				}
				return "";
			}
			return String.valueOf(content);
		}
	}
}
