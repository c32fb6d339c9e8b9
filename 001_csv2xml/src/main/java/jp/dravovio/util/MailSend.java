/*
 * Sends one mail built from a named MailSend element of the settings XML read through
 * ConfigManager. getInstance finds the element, the constructor copies its attributes and its
 * Subject and Body text, and mailsend substitutes parameters through ReplaceProcessor before
 * sending over SMTP. Callers may override the sender and recipients; getFromAddress and
 * getToAddress fall back to the configured values.
 */
package jp.dravovio.util;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 設定XMLの Config/MailSend 要素 (name 属性で選ぶ) によるメール送信.
 * 属性 smtpHostname, smtpPort, fromaddress, toaddress と子要素 Subject, Body を持つ.
 * 件名と本文のパラメータ (%name; など) は送信時に置換する.
 */
public class MailSend {

	protected static final String[] MailSendLocate = { "Config", "MailSend" };

	private String smtpHostname;
	private String smtpPort;
	private String fromAddress;
	private String toAddress;
	private String subject = "";
	private String body = "";

	/**
	 * @return	名前の設定. 設定XMLにないときは null.
	 */
	public static MailSend getInstance(String name) {
		Document doc = ConfigManager.getInstance().getDocument();
		if (doc == null) {
			return null;
		}
		// The walk starts at the first Config/MailSend element and checks it and each later
		// sibling, so the first MailSend whose name attribute matches wins.
		for (Node node = XMLManager.getChildNode(doc, MailSendLocate); node != null;
				node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(MailSendLocate[1])
					&& ((Element) node).getAttribute("name").equals(name)) {
				return new MailSend((Element) node);
			}
		}
		return null;
	}

	protected MailSend(Element elem) {
		smtpHostname = attribute(elem, "smtpHostname");
		smtpPort = attribute(elem, "smtpPort");
		fromAddress = attribute(elem, "fromaddress");
		toAddress = attribute(elem, "toaddress");
		// Only direct children are read. A repeated Subject or Body is overwritten by the last
		// one, and without them both stay empty strings.
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("Subject")) {
				subject = child.getTextContent();
			} else if (child.getNodeName().equals("Body")) {
				body = child.getTextContent();
			}
		}
	}

	private static String attribute(Element elem, String name) {
		String s = elem.getAttribute(name);
		// getAttribute gives "" for an absent attribute, so an empty value is treated like a
		// missing one and stored as null.
		return s.equals("") ? null : s;
	}

	public String getSMTPHostname() {
		return smtpHostname;
	}

	/**
	 * @param address	カンマ区切りの宛先. null なら設定の宛先.
	 */
	public InternetAddress[] getToAddress(String address) throws MessagingException {
		if (address == null) {
			address = toAddress;
		}
		// When neither the argument nor the setting supplies an address, the empty string is
		// parsed instead of null.
		return InternetAddress.parse(address == null ? "" : address);
	}

	/**
	 * @param address	送信元. null なら設定の送信元.
	 * @return	送信元. どちらもないときは null.
	 */
	public InternetAddress getFromAddress(String address) throws MessagingException {
		if (address == null) {
			address = fromAddress;
		}
		return address == null ? null : new InternetAddress(address);
	}

	public void mailsend(InternetAddress from, InternetAddress[] to, String hostname,
			InternetAddress[] cc, InternetAddress[] bcc, Map params) throws MessagingException {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", hostname);
		// Without a configured smtpPort the session keeps its default port.
		if (smtpPort != null) {
			props.setProperty("mail.smtp.port", smtpPort);
		}
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		if (from != null) {
			message.setFrom(from);
		} else {
			// With no sender given, the no-argument setFrom leaves the mail library to derive one
			// from the session.
			message.setFrom();
		}
		message.setRecipients(Message.RecipientType.TO, to);
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, cc);
		}
		if (bcc != null) {
			message.setRecipients(Message.RecipientType.BCC, bcc);
		}
		// Parameters are substituted first, and the resulting subject and body are then encoded as
		// UTF-8.
		message.setSubject(ReplaceProcessor.replaceString(subject, params), "UTF-8");
		message.setText(ReplaceProcessor.replaceString(body, params), "UTF-8");
		message.setSentDate(new Date());
		Transport.send(message);
	}
}
