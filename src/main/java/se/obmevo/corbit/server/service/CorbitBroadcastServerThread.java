/*
 * Publishes server-side changes as JMS text messages through an embedded ActiveMQ broker that
 * clients reach over TCP. doSetup adds the TCP connector and registers listeners with the
 * CorbitServer managers. doStart starts the broker, opens an in-VM connection and session, and
 * hooks license changes and the existing live workflows. Listener callbacks build messages with
 * the create methods and call send, which only appends to a shared queue. doHandle, run by the
 * service loop, drains that queue with one cached producer per topic name. doStop unregisters
 * everything, closes the connection and stops the broker.
 */
package se.obmevo.corbit.server.service;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.swing.SwingUtilities;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.common.HandlerEvent;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.SetupCategory;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.ServerLiveWorkflowListener;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.manager.ServerManagerListener;
import se.obmevo.corbit.server.util.ServerPropertiesManager;
import se.obmevo.corbit.server.util.ServerPropertiesManagerListener;
import se.obmevo.core.LUtil;
import se.obmevo.external.ExternalToolManagerListener;
import se.obmevo.external.IExternalTool;
import se.obmevo.util.StringUtil;

public class CorbitBroadcastServerThread extends ACorbitServiceThread implements ExceptionListener
{
	/**
	 * Appended to the TCP connector URI as wireFormat.maxFrameSize, so the frame size limit is set
	 * to the largest long value.
	 */
	private static final long MAX_FRAME_SIZE = Long.MAX_VALUE;
	/**
	 * Each listener is built lazily by its getter and then kept, so the instance removed in doStop
	 * is the same one that doSetup added.
	 */
	private ServerManagerListener<IPTCModel> mlistenerCustomizedIPTCManager;
	private ServerManagerListener<XMPModel> mlistenerCustomizedXMPManager;
	private ExternalToolManagerListener mlistenerExternalToolManager;
	private ServerManagerListener<SMTPModel> mlistenerSMTPManager;
	private ServerManagerListener<CargoServerModel> mlistenerCargoServerManager;
	private ServerManagerListener<GAMServerModel> mlistenerGAMServerManager;
	private ServerManagerListener<PortfolioServerModel> mlistenerPortfolioServerManager;
	private ServerManagerListener<BucketModel> mlistenerSystemBucketManager;
	private ServerManagerListener<ServerWorkflowSetupModel> mlistenerWorkflowManager;
	private ServerManagerListener<ServerLiveWorkflowModel> mlistenerLiveWorkflowManager;
	private WComponentManagerListener mlistenerWComponentManager;
	/**
	 * Not registered with a manager; workflowsAdded attaches it to each live workflow and
	 * workflowsRemoved detaches it.
	 */
	private ServerLiveWorkflowListener mlistenerLiveWorkflow;
	private ServerManagerListener<CorbitUserModel> mlistenerUserManager;
	private ServerPropertiesManagerListener mlistenerServerProperties;
	private ServerPropertiesManagerListener mlistenerServerInfo;
	/**
	 * Host and port are resolved once per thread and cached, so a changed broadcast.host or
	 * broadcast.port.tcp applies only to the new thread the service creates after a stop.
	 */
	private String mstrHost;
	private Integer miPortTcp;
	/**
	 * Set by getBrokerName and cleared first in doStop; onException logs only while it is set.
	 */
	private String mstrBrokerName;
	/**
	 * The broker is created in doSetup; the connection and session are created only in doStart and
	 * stay null when the port is not positive.
	 */
	private BrokerService mbrokerTcp;
	private Connection mconnTcp;
	private Session msessionTcp;
	/**
	 * Both maps are keyed by topic name. doHandle looks producers up in mmapProducerTcp;
	 * mmapTopicTcp is only written.
	 */
	private Map<String, Destination> mmapTopicTcp;
	private Map<String, MessageProducer> mmapProducerTcp;
	/**
	 * Messages waiting for the next doHandle. The list object itself is the lock shared by send
	 * and doHandle.
	 */
	private List<MessageWrapper> mlstQueue;

	/**
	 * The superclass names the thread after the service and records its creation time.
	 */
	public CorbitBroadcastServerThread(CorbitBroadcastServer service)
	{
		super(service);
	}

	/**
	 * Only drops the map entries; the producers themselves are closed with the connection in
	 * doStop.
	 */
	private void clearProducers()
	{
		log(Level.INFO, "Clears all producers");

		getProducersTCP().clear();
	}

	private void clearTopics()
	{
		log(Level.INFO, "Clears all topics");

		getTopicsTCP().clear();
	}

	/**
	 * Every create method follows this pattern: the data goes into string properties and the body
	 * stays empty. A failure is logged and what was built is returned, so a null session yields
	 * null, and a failing property yields a message missing the later properties.
	 */
	private TextMessage createCargoServerMessage(CargoServerModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			// setupCategory tells receivers which manager the change came from; type carries
			// item.added, item.modified or item.removed.
			msg.setStringProperty("setupCategory", SetupCategory.CARGO_SERVER.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout as the Cargo message, tagged with the IPTC setup category.
	 */
	private TextMessage createCustomizedIPTCMessage(IPTCModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.IPTC.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the XMP setup category.
	 */
	private TextMessage createCustomizedXMPMessage(XMPModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.XMP.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Besides the category and type, adds the tool's ID as tool-id and uses its setup XML rather
	 * than a toXML call.
	 */
	private TextMessage createExternalToolMessage(IExternalTool mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.EXTERNAL_TOOL.getValue());
			msg.setStringProperty("tool-id", mod.getExternalToolID());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.getSetupXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the GAM server setup category.
	 */
	private TextMessage createGAMServerMessage(GAMServerModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.GAM_SERVER.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Carries only a type and no setupCategory; the license-change listener fills in its other
	 * properties.
	 */
	private TextMessage createGeneralMessage(String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Live workflow messages carry no setupCategory; callers route them to topic.live instead.
	 */
	private TextMessage createLiveWorkflowMessage(LiveWorkflowModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * The handler is wrapped in a HandlingTransferModel before it is serialised, and the event is
	 * added only when given. Calls in this class pass a null event.
	 */
	public TextMessage createLiveWorkflowMessage(HandlingModel handler, HandlerEvent evtHandler, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(handler != null)
				msg.setStringProperty("handler", StringUtil.formatXML(new HandlingTransferModel(handler).toXML()));

			if(evtHandler != null)
				msg.setStringProperty("event", StringUtil.formatXML(evtHandler.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message for live workflow", e);
		}

		return msg;
	}

	/**
	 * Each call draws a new random UUID as the log ID and logs into the broadcast folder. The file
	 * name is the time of day plus the name, or the UUID when the name is null or empty; for
	 * example, "client" at 14:03:07.250 gives "14.03.07 (250) client".
	 */
	public static FTLogger createLogger(String strName)
	{
		String strID;

		strID = UUID.randomUUID().toString();
		return new FTLogger(strID, "broadcast", LUtil.getTime("HH.mm.ss (SSS) ") + (strName != null && strName.length() >= 1 ? strName : strID));
	}

	private TextMessage createPortfolioServerMessage(PortfolioServerModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.PORTFOLIO_SERVER.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Null values are left out rather than sent empty, so a receiver must treat a missing
	 * property.oldValue as no old value.
	 */
	private TextMessage createServerInfoMessage(
		String strKey,
		String strOldValue,
		String strNewValue,
		String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();

			if(strKey != null)
				msg.setStringProperty("property.key", strKey);

			if(strOldValue != null)
				msg.setStringProperty("property.oldValue", strOldValue);

			if(strNewValue != null)
				msg.setStringProperty("property.newValue", strNewValue);

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Like the server info message, but it also carries the key's default value when one is known.
	 */
	private TextMessage createServerPropertyMessage(
		String strKey,
		String strOldValue,
		String strNewValue,
		String strDefaultValue,
		String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();

			if(strKey != null)
				msg.setStringProperty("property.key", strKey);

			if(strOldValue != null)
				msg.setStringProperty("property.oldValue", strOldValue);

			if(strNewValue != null)
				msg.setStringProperty("property.newValue", strNewValue);

			if(strDefaultValue != null)
				msg.setStringProperty("property.defaultValue", strDefaultValue);

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the SMTP setup category.
	 */
	private TextMessage createSMTPMessage(SMTPModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.SMTP.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the system bucket setup category.
	 */
	private TextMessage createSystemBucketMessage(BucketModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.SYSTEM_BUCKET.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the user setup category.
	 */
	private TextMessage createUserMessage(CorbitUserModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.USER.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the workflow component setup category.
	 */
	private TextMessage createWorkflowComponentMessage(IWComponentModel mod, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.WORKFLOW_COMPONENT.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(mod != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast message", e);
		}

		return msg;
	}

	/**
	 * Same layout, tagged with the workflow setup category.
	 */
	private TextMessage createWorkflowSetupMessage(ServerWorkflowSetupModel workflow, String strMessageType)
	{
		TextMessage msg;

		msg = null;

		try
		{
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("setupCategory", SetupCategory.WORKFLOW.getValue());

			if(strMessageType != null)
				msg.setStringProperty("type", strMessageType);

			if(workflow != null)
				msg.setStringProperty("modelXML", StringUtil.formatXML(workflow.toXML()));
		}
		catch(Exception e)
		{
			log(Level.WARNING, "Could not create broadcast workflow setup message", e);
		}

		return msg;
	}

	/**
	 * Called from the service loop about every 60 ms. It holds the queue lock for the whole drain,
	 * so send calls from listener threads wait until every queued message has been tried.
	 */
	@Override
	protected void doHandle()
	{
		MessageProducer producer;
		Topic topic;

		synchronized(getQueue())
		{
			producer = null;
			topic = null;

			for(MessageWrapper wrapper: getQueue())
			{
				// A null message means its create method failed. It is skipped here and dropped by
				// the clear below.
				if(wrapper.getMessage() != null)
				{
					try
					{
						// The first message for a topic name creates its topic and producer; for
						// example, every later "topic.setup" message reuses that same producer.
						producer = getProducersTCP().get(wrapper.getTopic());

						if(producer == null)
						{
							topic = getSessionTcp().createTopic(wrapper.getTopic());
							producer = getSessionTcp().createProducer(topic);
							// Non-persistent delivery matches the non-persistent broker: messages
							// are not stored for receivers that are absent.
							producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
							getTopicsTCP().put(wrapper.getTopic(), topic);
							getProducersTCP().put(wrapper.getTopic(), producer);
						}

						// The correlation ID, timestamp and Corbit.message.uuid are set fresh on
						// every send. The retry below reuses the values set here.
						wrapper.getMessage().setJMSCorrelationID(UUID.randomUUID().toString());
						wrapper.getMessage().setJMSTimestamp(System.currentTimeMillis());
						wrapper.getMessage().setStringProperty("Corbit.message.uuid", UUID.randomUUID().toString());

						producer.send(wrapper.getMessage());
					}
					catch(Exception e)
					{
						// On failure the cached producer for the topic is removed and closed, then
						// a new topic and producer are built and the send is tried once more. A
						// second failure is only logged, and the message is lost when the queue is
						// cleared.
						LUtil.log(Level.SEVERE, "Could not send broadcast message", e);
						producer = getProducersTCP().remove(wrapper.getTopic());

						if(producer != null)
						{
							try
							{
								producer.close();
							}
							catch(Exception e3)
							{
								LUtil.log(Level.WARNING, "Could not close broadcast producer", e3);
							}
						}

						// Recreate the producer for the topic and retry once
						try
						{
							topic = getSessionTcp().createTopic(wrapper.getTopic());
							producer = getSessionTcp().createProducer(topic);
							producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
							getTopicsTCP().put(wrapper.getTopic(), topic);
							getProducersTCP().put(wrapper.getTopic(), producer);

							producer.send(wrapper.getMessage());
						}
						catch(Exception e2)
						{
							LUtil.log(Level.SEVERE, "Could not handle backup of broadcast message", e2);
						}
					}
				}

				// Resets the locals so the next wrapper starts from a cache lookup.
				producer = null;
				topic = null;
			}

			// Every message is discarded after one pass, whether it was sent or not; nothing
			// carries over to the next loop.
			getQueue().clear();
		}
	}

	/**
	 * Runs before doStart. When the port is not positive it only warns: no connector is added and
	 * no listeners are registered, and doStart then skips the broker as well.
	 */
	@Override
	protected void doSetup()
	{
		String strServer;

		// Building the connector name triggers the host and port lookups and caches both.
		strServer = getConnectorNameTCP();

		if(getBroadcastPortTcp() <= 0)
		{
			if(isLogging(Level.WARNING))
				log(Level.WARNING, "No broadcast port is set");
		}
		else
		{
			try
			{
				// This first call to getBrokerTCP creates the broker. The connector is added here
				// and the broker is started in doStart.
				getBrokerTCP().addConnector(strServer);
			}
			catch(JMSException e)
			{
				// A connector failure is only logged; the listeners are still registered and
				// doStart still starts the broker.
				log(Level.SEVERE, "Error starting TCP broadcast", e);
			}
			catch(Exception e)
			{
				log(Level.SEVERE, "Error starting TCP broadcast", e);
			}

			// Listeners go live before the session exists, so an event that arrives before doStart
			// finishes queues a null message, which doHandle later skips.
			CorbitServer.getPrefManager().addServerPropertiesManagerListener(getListenerServerProperties());
			CorbitServer.getInfoManager().addServerPropertiesManagerListener(getListenerServerInfo());
			CorbitServer.getCustomIPTCManager().addManagerListener(getListenerCustomizedIPTCManager());
			CorbitServer.getCustomXMPManager().addManagerListener(getListenerCustomizedXMPManager());
			CorbitServer.getSMTPManager().addManagerListener(getListenerSMTPManager());
			CorbitServer.getCargoServerManager().addManagerListener(getListenerCargoServerManager());
			CorbitServer.getGAMServerManager().addManagerListener(getListenerGAMServerManager());
			CorbitServer.getPortfolioServerManager().addManagerListener(getListenerPortfolioServerManager());
			CorbitServer.getSystemBucketManager().addManagerListener(getListenerSystemBucketManager());
			CorbitServer.getWComponentManager().addWComponentManagerListener(getListenerWComponentManager());
			CorbitServer.getWorkflowManager().addManagerListener(getListenerWorkflowManager());
			CorbitServer.getExternalToolManager().addExternalToolManagerListener(getListenerExternalToolManager());
			CorbitServer.getUserManager().addManagerListener(getListenerUserManager());
			CorbitServer.getLiveWorkflowManager().addManagerListener(getListenerLiveWorkflowManager());
		}

		strServer = null;
	}

	/**
	 * An exception thrown here makes runImpl skip the loop and go straight to doStop. The caches
	 * are cleared first so no producer from an earlier run is reused.
	 */
	@Override
	protected void doStart() throws Exception
	{
		ActiveMQConnectionFactory connectionFactory;

		connectionFactory = null;

		if(getBroadcastPortTcp() > 0)
		{
			clearTopics();
			clearProducers();

			if(isLogging(Level.INFO))
				log(Level.INFO, "Starts broadcast on <b>" + getBroadcastHost() + ":" + getBroadcastPortTcp() + "</b>");

			getBrokerTCP().start(true);

			connectionFactory = new ActiveMQConnectionFactory("vm://" + getBrokerName());
			mconnTcp = connectionFactory.createTopicConnection();
			// Connection errors go to onException.
			mconnTcp.setExceptionListener(this);
			mconnTcp.start();

			if(isLogging(Level.INFO))
				log(Level.INFO, "Connector is created and started");

			// The session is non-transacted with automatic acknowledgement, so each producer send
			// is delivered without a commit.
			msessionTcp = mconnTcp.createSession(false, Session.AUTO_ACKNOWLEDGE);

			if(isLogging(Level.INFO))
				log(Level.INFO, "Session is created and started");

			// Registered on every doStart. Each license change queues a licenseChange message on
			// topic.general.
			LUtil.addPropertyChangeListener("App.license.changed", new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent arg0)
				{
					TextMessage msg;

					msg = null;
					msg = createGeneralMessage("licenseChange");

					if(msg != null)
					{
						try
						{
							// The license type defaults to "1" when unset, and the holder and
							// expiry default to empty strings.
							msg.setStringProperty("license.type", LUtil.get("App.license.type") == null ? "1" : (String)LUtil.get("App.license.type"));
							msg.setStringProperty("license.holder", LUtil.get("App.license.licensee") == null ? "" : (String)LUtil.get("App.license.licensee"));
							msg.setStringProperty("license.demoEndTime", LUtil.get("App.license.expireDate") == null ? "" : (String)LUtil.get("App.license.expireDate"));

							send(msg, "topic.general");
						}
						catch (JMSException e)
						{
							if(isLogging(Level.SEVERE))
								log(Level.SEVERE, "Could not notify license change", e);
						}
					}
				}
			});

			// Existing live workflows are added later on the Swing event thread, after doStart has
			// returned. Each one gets the live listener and an item.added message.
			SwingUtilities.invokeLater(() ->
			{
				log(Level.INFO, "Adds existing live workflows, #" + CorbitServer.getLiveWorkflowManager().getDataModels().size());
				workflowsAdded(CorbitServer.getLiveWorkflowManager().getDataModels());
			});

			log(Level.INFO, "Service is fully started");
		}
		else
		{
			if(isLogging(Level.WARNING))
				log(Level.WARNING, "No broadcast port is set, broadcast service is not running");
		}

		connectionFactory = null;
	}

	/**
	 * Runs from runImpl's finally block, so it also runs after a failed setup or start; the
	 * removes then apply to listeners that may never have been added.
	 */
	@Override
	protected void doStop()
	{
		// Cleared first so that onException stays silent about errors raised while the connection
		// and broker are shut down.
		mstrBrokerName = null;

		CorbitServer.getPrefManager().removeServerPropertiesManagerListener(getListenerServerProperties());
		CorbitServer.getInfoManager().removeServerPropertiesManagerListener(getListenerServerInfo());
		CorbitServer.getCustomIPTCManager().removeManagerListener(getListenerCustomizedIPTCManager());
		CorbitServer.getCustomXMPManager().removeManagerListener(getListenerCustomizedXMPManager());
		CorbitServer.getSMTPManager().removeManagerListener(getListenerSMTPManager());
		CorbitServer.getCargoServerManager().removeManagerListener(getListenerCargoServerManager());
		CorbitServer.getGAMServerManager().removeManagerListener(getListenerGAMServerManager());
		CorbitServer.getPortfolioServerManager().removeManagerListener(getListenerPortfolioServerManager());
		CorbitServer.getSystemBucketManager().removeManagerListener(getListenerSystemBucketManager());
		CorbitServer.getWComponentManager().removeWComponentManagerListener(getListenerWComponentManager());
		CorbitServer.getWorkflowManager().removeManagerListener(getListenerWorkflowManager());
		CorbitServer.getExternalToolManager().removeExternalToolManagerListener(getListenerExternalToolManager());
		CorbitServer.getUserManager().removeManagerListener(getListenerUserManager());
		CorbitServer.getLiveWorkflowManager().removeManagerListener(getListenerLiveWorkflowManager());

		// Runs while the session is still open, so the item.removed messages can still be created.
		workflowsRemoved(CorbitServer.getLiveWorkflowManager().getDataModels());

		try
		{
			// Closing a JMS connection closes its sessions and producers, so the caches below only
			// need clearing.
			if(mconnTcp != null)
				mconnTcp.close();
		}
		catch (JMSException e)
		{
			if(isLogging(Level.SEVERE))
				log(Level.SEVERE, "Could not close tcp connection", e);
		}

		mconnTcp = null;
		msessionTcp = null;
		clearTopics();
		clearProducers();

		try
		{
			getBrokerTCP().stop();
			// The broker reference is dropped only when stop succeeds; if stop throws, the old
			// broker object is kept.
			mbrokerTcp = null;
		}
		catch (Exception e)
		{
			if(isLogging(Level.SEVERE))
				log(Level.SEVERE, "Could not stop tcp broker", e);
		}
	}

	/**
	 * Takes the preferred public IP among the local addresses as the default, then lets the
	 * broadcast.host preference override it. The result is empty when neither gives a host.
	 */
	public String getBroadcastHost()
	{
		if(mstrHost == null)
		{
			List<String> lstIP;

			lstIP = LUtil.getAllLocalIP();

			mstrHost = LUtil.selectPreferredPublicIP(lstIP, this);
			mstrHost = CorbitServer.getPrefManager().getProperty("broadcast.host", mstrHost == null ? "" : mstrHost);
		}

		return mstrHost;
	}

	/**
	 * The broadcast.port.tcp preference, or the server default. A value of zero or less turns
	 * broadcasting off in doSetup and doStart.
	 */
	public int getBroadcastPortTcp()
	{
		if(miPortTcp == null)
			miPortTcp = CorbitServer.getPrefManager().getIntProperty("broadcast.port.tcp", ServerPropertiesManager.SERVER_CONFIG_BROADCAST_PORT_TCP_DEFAULT);

		return miPortTcp;
	}

	private String getBrokerName()
	{
		if(mstrBrokerName == null)
			mstrBrokerName = "CorbitBroker_" + LUtil.getTime("yyyy-MM-dd_HHmmss_") + LUtil.createUUID(8);

		return mstrBrokerName;
	}

	/**
	 * Created on first use, with no persistence and no JMX.
	 */
	private BrokerService getBrokerTCP()
	{
		if(mbrokerTcp == null)
		{
			mbrokerTcp = new BrokerService();
			mbrokerTcp.setBrokerName(getBrokerName());
			mbrokerTcp.setPersistent(false);
			mbrokerTcp.setUseJmx(false);
		}

		return mbrokerTcp;
	}

	private String getConnectorNameTCP()
	{
		return "tcp://" + getBroadcastHost() + ":" + getBroadcastPortTcp() + "?wireFormat.cacheEnabled=false&wireFormat.maxFrameSize=" + MAX_FRAME_SIZE;
	}

	/**
	 * Maps added, changed and removed to item.added, item.modified and item.removed on
	 * topic.setup. Like every listener here, it only queues through send, so the manager's thread
	 * does not wait for JMS.
	 */
	private ServerManagerListener<CargoServerModel> getListenerCargoServerManager()
	{
		if(mlistenerCargoServerManager == null)
		{
			mlistenerCargoServerManager = new ServerManagerListener<CargoServerModel>()
			{
				@Override
				public void managerDataAdded(CargoServerModel mod)
				{
					try
					{
						send(createCargoServerMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Cargo server added", e);
					}
				}

				@Override
				public void managerDataChanged(CargoServerModel mod)
				{
					try
					{
						send(createCargoServerMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Cargo server modified", e);
					}
				}

				@Override
				public void managerDataRemoved(CargoServerModel mod)
				{
					try
					{
						send(createCargoServerMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Cargo server removed", e);
					}
				}
			};
		}

		return mlistenerCargoServerManager;
	}

	/**
	 * Same three events for customized IPTC setups, sent on topic.setup.
	 */
	private ServerManagerListener<IPTCModel> getListenerCustomizedIPTCManager()
	{
		if(mlistenerCustomizedIPTCManager == null)
		{
			mlistenerCustomizedIPTCManager = new ServerManagerListener<IPTCModel>()
			{
				@Override
				public void managerDataAdded(IPTCModel mod)
				{
					try
					{
						send(createCustomizedIPTCMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify customized IPTC added", e);
					}
				}

				@Override
				public void managerDataChanged(IPTCModel mod)
				{
					try
					{
						send(createCustomizedIPTCMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify customized IPTC" + "modified", e);
					}
				}

				@Override
				public void managerDataRemoved(IPTCModel mod)
				{
					try
					{
						send(createCustomizedIPTCMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify customized IPTC removed", e);
					}
				}
			};
		}

		return mlistenerCustomizedIPTCManager;
	}

	/**
	 * Same three events for customized XMP setups, sent on topic.setup.
	 */
	private ServerManagerListener<XMPModel> getListenerCustomizedXMPManager()
	{
		if(mlistenerCustomizedXMPManager == null)
		{
			mlistenerCustomizedXMPManager = new ServerManagerListener<XMPModel>()
			{
				@Override
				public void managerDataAdded(XMPModel mod)
				{
					try
					{
						send(createCustomizedXMPMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify customized XMP added", e);
					}
				}

				@Override
				public void managerDataChanged(XMPModel mod)
				{
					try
					{
						send(createCustomizedXMPMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify customized XMP" + "modified", e);
					}
				}

				@Override
				public void managerDataRemoved(XMPModel mod)
				{
					try
					{
						send(createCustomizedXMPMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify customized XMP removed", e);
					}
				}
			};
		}

		return mlistenerCustomizedXMPManager;
	}

	/**
	 * Setup, status and version changes go out as setupChange, statusChange and versionChange on
	 * topic.setup. Usage changes are not broadcast.
	 */
	private ExternalToolManagerListener getListenerExternalToolManager()
	{
		if(mlistenerExternalToolManager == null)
		{
			mlistenerExternalToolManager = new ExternalToolManagerListener()
			{
				public void externalToolSetupChanged(IExternalTool tool)
				{
					try
					{
						send(createExternalToolMessage(tool, "setupChange"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify external tool setup change", e);
					}
				}

				public void externalToolStatusChanged(IExternalTool tool)
				{
					try
					{
						send(createExternalToolMessage(tool, "statusChange"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify external tool status change", e);
					}
				}

				public void externalToolVersionChanged(IExternalTool tool)
				{
					try
					{
						send(createExternalToolMessage(tool, "versionChange"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify external tool version change", e);
					}
				}

				public void externalToolUsageChanged(List<String> rgstrUsedToolIDs)
				{
				}
			};
		}

		return mlistenerExternalToolManager;
	}

	/**
	 * Same three events for GAM servers, sent on topic.setup.
	 */
	private ServerManagerListener<GAMServerModel> getListenerGAMServerManager()
	{
		if(mlistenerGAMServerManager == null)
		{
			mlistenerGAMServerManager = new ServerManagerListener<GAMServerModel>()
			{
				@Override
				public void managerDataAdded(GAMServerModel mod)
				{
					try
					{
						send(createGAMServerMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Cargo server added", e);
					}
				}

				@Override
				public void managerDataChanged(GAMServerModel mod)
				{
					try
					{
						send(createGAMServerMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Cargo server modified", e);
					}
				}

				@Override
				public void managerDataRemoved(GAMServerModel mod)
				{
					try
					{
						send(createGAMServerMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Cargo server removed", e);
					}
				}
			};
		}

		return mlistenerGAMServerManager;
	}

	/**
	 * Attached to each live workflow. Object change, done and suspension events are skipped when
	 * the handler is broadcast-silent; removals are always sent. Every handler is cast to
	 * ServerHandlingModel, so any other type throws ClassCastException here.
	 */
	private ServerLiveWorkflowListener getListenerLiveWorkflow()
	{
		if(mlistenerLiveWorkflow == null)
		{
			mlistenerLiveWorkflow = new ServerLiveWorkflowListener()
			{
				@Override
				public void workflowCacheLoaded(ServerLiveWorkflowModel workflow)
				{
					try
					{
						// Uses the model overload, so the whole workflow XML goes out as modelXML.
						send(createLiveWorkflowMessage(workflow, "cacheLoaded"), "topic.live");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify cache loaded", e);
					}
				}

				@Override
				public void workflowObjectChange(ServerLiveWorkflowModel workflow, HandlingModel handler)
				{
					if(((ServerHandlingModel)handler).isBroadcastSilent())
						return;

					try
					{
						send(createLiveWorkflowMessage(handler, null, "objectChange"), "topic.live");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify handler change", e);
					}
				}

				@Override
				public void workflowObjectDone(ServerLiveWorkflowModel workflow, HandlingModel handler)
				{
					if(((ServerHandlingModel)handler).isBroadcastSilent())
						return;

					try
					{
						send(createLiveWorkflowMessage(handler, null, "objectDone"), "topic.live");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify handler done", e);
					}
				}

				@Override
				public void workflowObjectRemoved(ServerLiveWorkflowModel workflow, HandlingModel handler)
				{
					try
					{
						send(createLiveWorkflowMessage(handler, null, "objectRemoved"), "topic.live");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify handler removed", e);
					}
				}

				@Override
				public void workflowObjectSuspensionChange(ServerLiveWorkflowModel workflow, HandlingModel handler)
				{
					if(((ServerHandlingModel)handler).isBroadcastSilent())
						return;

					try
					{
						// A suspension change goes out under the same objectChange type as an
						// ordinary change.
						send(createLiveWorkflowMessage(handler, null, "objectChange"), "topic.live");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify handler suspension change", e);
					}
				}
			};
		}

		return mlistenerLiveWorkflow;
	}

	/**
	 * Adds and removals go through workflowsAdded and workflowsRemoved, so attaching or detaching
	 * the live listener stays paired with the item.added or item.removed message.
	 */
	private ServerManagerListener<ServerLiveWorkflowModel> getListenerLiveWorkflowManager()
	{
		if(mlistenerLiveWorkflowManager == null)
		{
			mlistenerLiveWorkflowManager = new ServerManagerListener<ServerLiveWorkflowModel>()
			{
				@Override
				public void managerDataAdded(ServerLiveWorkflowModel mod)
				{
					workflowsAdded(Arrays.asList(new ServerLiveWorkflowModel[] { mod }));
				}

				@Override
				public void managerDataChanged(ServerLiveWorkflowModel mod)
				{
					try
					{
						send(createLiveWorkflowMessage(mod, "item.modified"), "topic.live");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify live workflow modified", e);
					}
				}

				@Override
				public void managerDataRemoved(ServerLiveWorkflowModel mod)
				{
					workflowsRemoved(Arrays.asList(new ServerLiveWorkflowModel[] { mod }));
				}
			};
		}

		return mlistenerLiveWorkflowManager;
	}

	/**
	 * Same three events for portfolio servers, sent on topic.setup.
	 */
	private ServerManagerListener<PortfolioServerModel> getListenerPortfolioServerManager()
	{
		if(mlistenerPortfolioServerManager == null)
		{
			mlistenerPortfolioServerManager = new ServerManagerListener<PortfolioServerModel>()
			{
				@Override
				public void managerDataAdded(PortfolioServerModel mod)
				{
					try
					{
						send(createPortfolioServerMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Portfolio server added", e);
					}
				}

				@Override
				public void managerDataChanged(PortfolioServerModel mod)
				{
					try
					{
						send(createPortfolioServerMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Portfolio server modified", e);
					}
				}

				@Override
				public void managerDataRemoved(PortfolioServerModel mod)
				{
					try
					{
						send(createPortfolioServerMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify Portfolio server removed", e);
					}
				}
			};
		}

		return mlistenerPortfolioServerManager;
	}

	/**
	 * Only set events are broadcast, as serverInfoSet on topic.general; removals are ignored.
	 */
	private ServerPropertiesManagerListener getListenerServerInfo()
	{
		if(mlistenerServerInfo == null)
		{
			mlistenerServerInfo = new ServerPropertiesManagerListener()
			{
				@Override
				public void serverPropertyRemoved(String strKey, String strOldValue)
				{
				}

				@Override
				public void serverPropertySet(String strKey, String strOldValue, String strNewValue)
				{
					try
					{
						send(createServerInfoMessage(strKey, strOldValue, strNewValue, "serverInfoSet"), "topic.general");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify server info key '<b>" + strKey + "</b>' set value <b>" + strNewValue + "</b> (was " + strOldValue + ")", e);
					}
				}
			};
		}

		return mlistenerServerInfo;
	}

	/**
	 * The default is looked up among the allowed keys. For a key not in that map it is null, and
	 * property.defaultValue is left out of the message.
	 */
	private ServerPropertiesManagerListener getListenerServerProperties()
	{
		if(mlistenerServerProperties == null)
		{
			mlistenerServerProperties = new ServerPropertiesManagerListener()
			{
				@Override
				public void serverPropertyRemoved(String strKey, String strOldValue)
				{
				}

				@Override
				public void serverPropertySet(String strKey, String strOldValue, String strNewValue)
				{
					String strDefault;

					try
					{
						strDefault = CorbitServer.getPrefManager().getAllowedKeys().get(strKey);
						send(createServerPropertyMessage(strKey, strOldValue, strNewValue, strDefault, "serverPropertySet"), "topic.general");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify server property '<b>" + strKey + "</b>' set value <b>" + strNewValue + "</b> (was " + strOldValue + ")", e);
					}
				}
			};
		}

		return mlistenerServerProperties;
	}

	/**
	 * Same three events for SMTP setups, sent on topic.setup.
	 */
	private ServerManagerListener<SMTPModel> getListenerSMTPManager()
	{
		if(mlistenerSMTPManager == null)
		{
			mlistenerSMTPManager = new ServerManagerListener<SMTPModel>()
			{
				@Override
				public void managerDataAdded(SMTPModel mod)
				{
					try
					{
						send(createSMTPMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify SMTP added", e);
					}
				}

				@Override
				public void managerDataChanged(SMTPModel mod)
				{
					try
					{
						send(createSMTPMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify SMTP modified", e);
					}
				}

				@Override
				public void managerDataRemoved(SMTPModel mod)
				{
					try
					{
						send(createSMTPMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify SMTP removed", e);
					}
				}
			};
		}

		return mlistenerSMTPManager;
	}

	/**
	 * Same three events for system buckets, sent on topic.setup.
	 */
	private ServerManagerListener<BucketModel> getListenerSystemBucketManager()
	{
		if(mlistenerSystemBucketManager == null)
		{
			mlistenerSystemBucketManager = new ServerManagerListener<BucketModel>()
			{
				@Override
				public void managerDataAdded(BucketModel mod)
				{
					try
					{
						send(createSystemBucketMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify system bucket added", e);
					}
				}

				@Override
				public void managerDataChanged(BucketModel mod)
				{
					try
					{
						send(createSystemBucketMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify system bucket modified", e);
					}
				}

				@Override
				public void managerDataRemoved(BucketModel mod)
				{
					try
					{
						send(createSystemBucketMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify system bucket removed", e);
					}
				}
			};
		}

		return mlistenerSystemBucketManager;
	}

	/**
	 * Same three events for users, sent on topic.setup.
	 */
	private ServerManagerListener<CorbitUserModel> getListenerUserManager()
	{
		if(mlistenerUserManager == null)
		{
			mlistenerUserManager = new ServerManagerListener<CorbitUserModel>()
			{
				@Override
				public void managerDataAdded(CorbitUserModel mod)
				{
					try
					{
						send(createUserMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify user added", e);
					}
				}

				@Override
				public void managerDataChanged(CorbitUserModel mod)
				{
					try
					{
						send(createUserMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify user modified", e);
					}
				}

				@Override
				public void managerDataRemoved(CorbitUserModel mod)
				{
					try
					{
						send(createUserMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify user removed", e);
					}
				}
			};
		}

		return mlistenerUserManager;
	}

	/**
	 * Class-level additions and removals are ignored; only component instances are broadcast on
	 * topic.setup.
	 */
	private WComponentManagerListener getListenerWComponentManager()
	{
		if(mlistenerWComponentManager == null)
		{
			mlistenerWComponentManager = new WComponentManagerListener()
			{
				@Override
				public void workflowComponentClassAdded(String strClassID)
				{
				}

				@Override
				public void workflowComponentClassRemoved(String strClass)
				{
				}

				@Override
				public void workflowComponentAdded(IWComponentModel mod)
				{
					try
					{
						send(createWorkflowComponentMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify workflow component added", e);
					}
				}

				@Override
				public void workflowComponentChanged(IWComponentModel mod)
				{
					try
					{
						send(createWorkflowComponentMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify workflow component modified", e);
					}
				}

				@Override
				public void workflowComponentRemoved(IWComponentModel mod)
				{
					try
					{
						send(createWorkflowComponentMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify workflow component removed", e);
					}
				}
			};
		}

		return mlistenerWComponentManager;
	}

	/**
	 * Same three events for workflow setups, sent on topic.setup.
	 */
	private ServerManagerListener<ServerWorkflowSetupModel> getListenerWorkflowManager()
	{
		if(mlistenerWorkflowManager == null)
		{
			mlistenerWorkflowManager = new ServerManagerListener<ServerWorkflowSetupModel>()
			{
				@Override
				public void managerDataAdded(ServerWorkflowSetupModel mod)
				{
					try
					{
						send(createWorkflowSetupMessage(mod, "item.added"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify workflow added", e);
					}
				}

				@Override
				public void managerDataChanged(ServerWorkflowSetupModel mod)
				{
					try
					{
						send(createWorkflowSetupMessage(mod, "item.modified"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify workflow modified", e);
					}
				}

				@Override
				public void managerDataRemoved(ServerWorkflowSetupModel mod)
				{
					try
					{
						send(createWorkflowSetupMessage(mod, "item.removed"), "topic.setup");
					}
					catch (JMSException e)
					{
						if(isLogging(Level.SEVERE))
							log(Level.SEVERE, "Could not notify workflow removed", e);
					}
				}
			};
		}

		return mlistenerWorkflowManager;
	}

	/**
	 * Created on first use; doStart and doStop clear it rather than replace it.
	 */
	private Map<String, MessageProducer> getProducersTCP()
	{
		if(mmapProducerTcp == null)
			mmapProducerTcp = new HashMap<String, MessageProducer>();

		return mmapProducerTcp;
	}

	/**
	 * The returned list is also the monitor for send and doHandle, so it must stay the same object
	 * for as long as the thread lives.
	 */
	private List<MessageWrapper> getQueue()
	{
		if(mlstQueue == null)
			mlstQueue = new ArrayList<MessageWrapper>();

		return mlstQueue;
	}

	private Map<String, Destination> getTopicsTCP()
	{
		if(mmapTopicTcp == null)
			mmapTopicTcp = new HashMap<String, Destination>();

		return mmapTopicTcp;
	}

	/**
	 * Null before doStart and after doStop. The create methods depend on the resulting exception
	 * to return null.
	 */
	public Session getSessionTcp()
	{
		return msessionTcp;
	}

	/**
	 * The exception listener set on the connection in doStart. It logs only while mstrBrokerName
	 * is set, which keeps shutdown errors after doStop quiet.
	 */
	@Override
	public void onException(JMSException e)
	{
		if(mstrBrokerName != null)
		{
			if(isLogging(Level.SEVERE))
				log(Level.SEVERE, "Error in broadcast service [code " + e.getErrorCode() + "] ", e);
		}
	}

	/**
	 * Only queues the message under the queue lock, keeping the order of calls. The message goes
	 * out on the next doHandle, about 60 ms later plus the time the current pass takes. A null
	 * message is accepted and later skipped.
	 */
	public void send(Message msg, String strTopic) throws JMSException
	{
		synchronized(getQueue())
		{
			getQueue().add(new MessageWrapper(msg, strTopic));
		}
	}

	/**
	 * Attaches the live listener before queueing item.added, so the workflow's later events also
	 * reach topic.live.
	 */
	private void workflowsAdded(List<ServerLiveWorkflowModel> lstData)
	{
		for(ServerLiveWorkflowModel workflow: lstData)
		{
			log(Level.FINE, "Workflow <b>" + workflow.getName() + "</b> added");
			workflow.addWorkflowListener(getListenerLiveWorkflow());

			try
			{
				send(createLiveWorkflowMessage(workflow, "item.added"), "topic.live");
			}
			catch (JMSException e)
			{
				log(Level.SEVERE, "Could not notify live workflow added", e);
			}
		}
	}

	/**
	 * Detaches the listener before queueing item.removed, so no object events from the workflow
	 * are broadcast after its removal.
	 */
	private void workflowsRemoved(List<ServerLiveWorkflowModel> lstData)
	{
		for(ServerLiveWorkflowModel workflow: lstData)
		{
			workflow.removeWorkflowListener(getListenerLiveWorkflow());

			try
			{
				send(createLiveWorkflowMessage(workflow, "item.removed"), "topic.live");
			}
			catch (JMSException e)
			{
				if(isLogging(Level.SEVERE))
					log(Level.SEVERE, "Could not notify live workflow removed", e);
			}
		}
	}

	/**
	 * Pairs a queued message with the topic name doHandle uses to find or create its producer.
	 */
	public class MessageWrapper
	{
		private Message mmsg;
		private String mstrTopic;

		public MessageWrapper(Message msg, String strTopic)
		{
			mmsg = msg;
			mstrTopic = strTopic;
		}

		public Message getMessage()
		{
			return mmsg;
		}

		public String getTopic()
		{
			return mstrTopic;
		}
	}
}
