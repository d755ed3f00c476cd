/*
 * Stores an SMTP server setup (host, port, SSL, TLS, login, sender) as model properties and sends
 * mail with JavaMail. sendEmail works only from its arguments: it builds a session from SMTP
 * properties and a MIME message with one text or HTML part plus attachments, then hands the
 * message to Transport.send. sendTestEmail feeds this model's stored values into sendEmail to
 * check that the setup works.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.core.AVersionModel;

/**
 * An SMTP server setup, and the sending of email through an SMTP server.
 */
public class SMTPModel extends AVersionModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_HOST = "host";
	public static final String P_PORT = "port";
	public static final String P_SSL = "ssl";
	public static final String P_TLS = "tls";
	public static final String P_USER = "user";
	public static final String P_PASSWORD = "pw-password";
	public static final String P_SENDER_NAME = "senderName";
	public static final String P_SENDER_EMAIL = "senderEmail";
	
	
	public String getHost()
	{
		return getModelProperty(P_HOST, "");
	}
	
	public String getPassword()
	{
		return getModelProperty(P_PASSWORD, "", true);
	}
	
	public int getPort()
	{
		// The default port is 25, and a value that does not parse after trimming, such as "" or
		// "25a", also gives 25.
		try {return Integer.parseInt(getModelProperty(P_PORT, "25").trim());}
		catch (NumberFormatException e) {return 25;}
	}
	
	public String getSenderEmail()
	{
		return getModelProperty(P_SENDER_EMAIL, "");
	}
	
	public String getSenderName()
	{
		return getModelProperty(P_SENDER_NAME, "");
	}
	
	public boolean getSSL()
	{
		// Only the exact text "true" enables SSL; any other stored value reads as false.
		return "true".equals(getModelProperty(P_SSL, "false"));
	}
	
	public boolean getTLS()
	{
		return "true".equals(getModelProperty(P_TLS, "false"));
	}
	
	public String getUser()
	{
		return getModelProperty(P_USER, "");
	}
	
	public void setHost(String strHost)
	{
		setModelProperty(P_HOST, strHost, false);
	}
	
	public void setPassword(String strPassword)
	{
		setModelProperty(P_PASSWORD, strPassword, false);
	}
	
	public void setPort(int iPort)
	{
		setModelProperty(P_PORT, "" + iPort, false);
	}
	
	public void setSenderEmail(String strEmail)
	{
		setModelProperty(P_SENDER_EMAIL, strEmail, false);
	}
	
	public void setSenderName(String strName)
	{
		setModelProperty(P_SENDER_NAME, strName, false);
	}
	
	public void setSSL(boolean fSSL)
	{
		setModelProperty(P_SSL, fSSL ? "true" : "false", false);
	}
	
	public void setTLS(boolean fTLS)
	{
		setModelProperty(P_TLS, fTLS ? "true" : "false", false);
	}
	
	public void setUser(String strUser)
	{
		setModelProperty(P_USER, strUser, false);
	}
	
	
	/**
	 * Sends an email. SSL connects with SSL, TLS starts TLS; the server is logged in to when a
	 * user is given. Attachments are named by rgstrAttRename where it holds a name.
	 */
	public void sendEmail(String strServer, int iPort, String strUser, String strPassword, String strFromEmail, String strFromName, 
			boolean fSSL, boolean fTLS, String strSubject, String strMessage, String[] rgstrTo, String[] rgstrCC, String[] rgstrBCC, 
			IFileItem[] rgfileAttachment, String[] rgstrAttRename, boolean fHTML, boolean fDebugLog, LogListener logger) 
					throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, MessagingException
	{
		Properties props = new Properties();
		// A null or empty user means no login: mail.smtp.auth is false and the session gets no
		// authenticator.
		boolean fAuth = strUser != null && !strUser.isEmpty();
		
		props.put("mail.smtp.host", strServer);
		props.put("mail.smtp.port", "" + iPort);
		props.put("mail.smtp.auth", fAuth ? "true" : "false");
		props.put("mail.smtp.ssl.enable", fSSL ? "true" : "false");
		props.put("mail.smtp.starttls.enable", fTLS ? "true" : "false");
		// JavaMail timeouts in ms: 30 s to connect and 60 s for each socket read.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "60000");
		// getInstance makes a new session for each call, so setups do not share one; the
		// authenticator captures the user and password parameters and gives them to JavaMail when
		// the server asks for a login.
		Session session = Session.getInstance(props, fAuth ? new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(strUser, strPassword);
			}
		} : null);
		// With fDebugLog set, JavaMail writes its protocol trace to its debug output.
		session.setDebug(fDebugLog);
		
		MimeMessage msg = new MimeMessage(session);
		// A null or empty sender name gives a bare address; otherwise the name is encoded as
		// UTF-8.
		msg.setFrom(strFromName == null || strFromName.isEmpty() ? new InternetAddress(strFromEmail) : new InternetAddress(strFromEmail, strFromName, "UTF-8"));
		addRecipients(msg, Message.RecipientType.TO, rgstrTo);
		addRecipients(msg, Message.RecipientType.CC, rgstrCC);
		addRecipients(msg, Message.RecipientType.BCC, rgstrBCC);
		msg.setSubject(strSubject, "UTF-8");
		msg.setSentDate(new Date());
		
		MimeBodyPart partText = new MimeBodyPart();
		if (fHTML) partText.setContent(strMessage, "text/html; charset=UTF-8");
		else partText.setText(strMessage, "UTF-8");
		// The body is a multipart with the text first, then one part for each attachment in array
		// order.
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(partText);
		for (int i = 0; rgfileAttachment != null && i < rgfileAttachment.length; i++)
		{
			MimeBodyPart partFile = new MimeBodyPart();
			partFile.attachFile(rgfileAttachment[i].getLocalFile());
			// Rename entries match attachments by index. Example: two attachments with
			// rgstrAttRename {"a.pdf"} name the first a.pdf and leave the second with the name
			// attachFile took from its file.
			if (rgstrAttRename != null && i < rgstrAttRename.length && rgstrAttRename[i] != null && !rgstrAttRename[i].isEmpty()) partFile.setFileName(rgstrAttRename[i]);
			multipart.addBodyPart(partFile);
		}
		msg.setContent(multipart);
		
		if (logger != null) logger.log(Level.FINE, "Sends email '" + strSubject + "' via " + strServer + ":" + iPort);
		// Transport.send opens a connection from the message's session, sends to all recipients
		// and closes it.
		Transport.send(msg);
		// Reached only when Transport.send returns without an exception.
		if (logger != null) logger.log(Level.FINE, "Email sent");
	}
	
	
	private static void addRecipients(MimeMessage msg, Message.RecipientType type, String[] rgstrAddress) throws MessagingException
	{
		for (int i = 0; rgstrAddress != null && i < rgstrAddress.length; i++)
		{
			// Blank entries are skipped; one entry may hold several comma-separated addresses,
			// since InternetAddress.parse splits the list and throws AddressException on bad
			// syntax.
			if (rgstrAddress[i] != null && !rgstrAddress[i].isBlank()) msg.addRecipients(type, InternetAddress.parse(rgstrAddress[i].trim()));
		}
	}
	
	
	/**
	 * Sends a test email through this SMTP setup to the address.
	 */
	public void sendTestEmail(String strEmail, Logger logger) 
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, MessagingException
	{
		// Logs host and port before sending, so a failing send can be traced to its server.
		if (logger != null) logger.log(Level.INFO, "Sends test email to " + strEmail + " via " + getHost() + ":" + getPort());
		// Sends plain text with no CC, BCC or attachments, debug off and no log listener; the
		// exception of a failed send goes to the caller.
		sendEmail(getHost(), getPort(), getUser(), getPassword(), getSenderEmail(), getSenderName(), getSSL(), getTLS(), 
				"Test email", "This is a test email sent through the SMTP setup " + getName() + ".", new String[] {strEmail}, null, null, 
				null, null, false, false, null);
	}
}
