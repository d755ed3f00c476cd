/*
 * Starts a TestServer and reads the broker address from api-getServerInfo. It then subscribes to
 * topic.setup with an ActiveMQ client, saves an SMTP model over the web API, and expects a message
 * whose modelXML names that model.
 */
package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

/**
 * A model saved through the web API is broadcast to the clients listening on topic.setup.
 */
class BroadcastTest
{
	@Test
	void savedSmtpServerReachesSetupTopic() throws Exception
	{
		try (TestServer server = new TestServer(new Properties()))
		{
			// the broker's address as the server tells its clients
			Matcher m = Pattern.compile("<Broadcast portTCP=\"(\\d+)\">([^<]+)</Broadcast>").matcher(server.call("r", "api-getServerInfo"));
			assertTrue(m.find());
			Connection conn = new ActiveMQConnectionFactory("tcp://" + m.group(2) + ":" + m.group(1)).createConnection();
			try
			{
				conn.start();
				Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				// The consumer is created before the save, because a non-durable topic subscriber
				// receives only messages sent after it subscribes.
				MessageConsumer consumer = session.createConsumer(session.createTopic("topic.setup"));
				server.call("r", "api-saveSMTP", "dataXML",
						"<propertyModel class=\"se.obmevo.corbit.common.SMTPModel\"><property name=\"name\">Broadcast SMTP</property></propertyModel>");
				Message msg = null;
				// Other setup messages may arrive first, so the loop keeps receiving in one-second
				// waits for up to 20 seconds. String.valueOf turns a missing property into "null"
				// instead of throwing.
				for (long lEnd = System.currentTimeMillis() + 20000; System.currentTimeMillis() < lEnd;)
				{
					msg = consumer.receive(1000);
					if (msg != null && String.valueOf(msg.getStringProperty("modelXML")).contains("Broadcast SMTP"))
						break;
				}
				assertNotNull(msg);
				// After a timeout, msg can hold an unrelated message, and this check catches that
				// case where the null check does not.
				assertTrue(msg.getStringProperty("modelXML").contains("Broadcast SMTP"));
			}
			finally
			{
				conn.close();
			}
		}
	}
}
