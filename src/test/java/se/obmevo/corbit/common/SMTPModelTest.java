/*
 * Sends a test email through SMTPModel to a local GreenMail SMTP server. The setup is first
 * written with toXML and read by a second model with setXML. The assertions show that the password
 * survives that trip and that the sender name and address together form the From header.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class SMTPModelTest
{
	@Test
	void setupFromClientSendsTestEmail() throws Exception
	{
		int iPort;
		// Binding port 0 lets the operating system pick a free port; the socket closes at once so
		// GreenMail can bind that port next.
		try (ServerSocket socket = new ServerSocket(0)) {iPort = socket.getLocalPort();}
		GreenMail mail = new GreenMail(new ServerSetup(iPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// GreenMail accepts this login only with this password, so a password lost in the XML trip
		// would make the send fail.
		mail.setUser("robot@example.com", "robot", "s3cret");
		mail.start();
		try
		{
			// The client's setup, read by the server from its XML
			SMTPModel modClient = new SMTPModel();
			modClient.setName("Office");
			modClient.setHost("127.0.0.1");
			modClient.setPort(iPort);
			modClient.setUser("robot");
			modClient.setPassword("s3cret");
			modClient.setSenderEmail("robot@example.com");
			modClient.setSenderName("Robot");
			SMTPModel modServer = new SMTPModel();
			modServer.setXML(modClient.toXML());
			assertEquals("s3cret", modServer.getPassword());
			
			// Exactly one message is expected afterwards, so this call sends once to the given
			// recipient.
			modServer.sendTestEmail("someone@example.com", null);
			
			MimeMessage[] rgmsg = mail.getReceivedMessages();
			assertEquals(1, rgmsg.length);
			assertEquals("someone@example.com", rgmsg[0].getAllRecipients()[0].toString());
			// The sender name and address set on the client model come out as one From address in
			// "name <address>" form.
			assertEquals("Robot <robot@example.com>", rgmsg[0].getFrom()[0].toString());
		}
		finally {mail.stop();}
	}
}
