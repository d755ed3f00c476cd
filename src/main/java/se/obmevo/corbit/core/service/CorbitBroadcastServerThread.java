/*
 * Turns change events from the server's managers, workflows, properties and license into JMS text
 * messages and publishes them on named topics of an embedded, non-persistent ActiveMQ broker that
 * listens on a TCP port. doSetup adds the TCP connector, and doStart then starts the broker, opens
 * an in-VM connection and one session, and registers the cached listeners. Every listener builds a
 * message with a create method and hands it to send, which creates and caches one producer per
 * topic name on first use. doStop detaches the same listener instances, closes the connection and
 * stops the broker. The session, the topic and producer maps and the broker name are shared state
 * that start creates and stop clears.
 */
package se.obmevo.corbit.core.service;

import com.bravea.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWorkflowModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerWorkflowListener;
import se.obmevo.corbit.core.ServerWorkflowModel;
import se.obmevo.corbit.core.manager.ServerManagerListener;
import se.obmevo.corbit.core.util.ServerPropertiesManagerListener;
import se.obmevo.core.LUtil;
import se.obmevo.external.ExternalToolManagerListener;
import se.obmevo.external.IExternalTool;

/** CorbitBroadcastServerThread
 * <br>
 * Sends information on all kinds of events/changes within the server using JMS topics.
 * These changes are like added/removed/changed users, system buckets, workflows, SMTP and so on.
 * This is just broadcasting the information, and all clients that are listening might do something
 * with the information and maybe refresh its data.
 * <br>
 * See {@link ACorbitServiceThread} for more information.
 */
public class CorbitBroadcastServerThread extends ACorbitServiceThread implements ExceptionListener {

	/**
	 * Goes into the connector URI as wireFormat.maxFrameSize, so the frame limit is the largest
	 * long value, 9223372036854775807.
	 */
	private static final long MAX_FRAME_SIZE = Long.MAX_VALUE;
	/**
	 * Lock object for send; because it is a constant, every call to send on any instance of this
	 * class locks the same object, so producer lookup, creation and sending happen one at a time.
	 */
	private static final String SYNC_SEND = "SyncSend";

	/**
	 * Each listener field is filled on first use by its getter and then reused, so the instance
	 * removed in doStop is the same one added in doStart.
	 */
	private ServerManagerListener<IPTCModel> mlistenerCustomizedIPTCManager;
	private ServerManagerListener<XMPModel> mlistenerCustomizedXMPManager;
	private ExternalToolManagerListener mlistenerExternalToolManager;
	private ServerManagerListener<SMTPModel> mlistenerSMTPManager;
	private ServerManagerListener<BucketModel> mlistenerSystemBucketManager;
	private ServerManagerListener<ServerWorkflowModel> mlistenerWorkflowManager;
	private WComponentManagerListener mlistenerWComponentManager;
	private ServerWorkflowListener mlistenerWorkflow;
	private ServerManagerListener<CorbitUserModel> mlistenerUserManager;
	private PropertyChangeListener mlistenerWorkflowPropertyChange;
	private ServerPropertiesManagerListener mlistenerServerProperties;
	private ServerPropertiesManagerListener mlistenerServerInfo;

	// Properties config
	private String mstrHost; // publish to this host
	/**
	 * Boxed so that null means the port has not been read yet; getBroadcastPortTcp fills it once.
	 */
	private Integer miPortTcp;

	/**
	 * Created lazily by getBrokerName and set back to null first thing in doStop, which is also
	 * what onException checks to stay quiet during shutdown.
	 */
	private String mstrBrokerName; // broker name
	/**
	 * Created lazily by getBrokerTCP; setup adds the TCP connector to it and start starts it.
	 */
	private BrokerService mbrokerTcp; // tcp Broker
	/**
	 * In-VM connection to the broker, created in doStart and closed and cleared in doStop.
	 */
	private Connection mconnTcp; // TopicConnection tcp
	/**
	 * The only session; every message and producer in this class is created from it, and it is
	 * null before doStart and after doStop.
	 */
	private Session msessionTcp; // TopicSession tcp
	/**
	 * Topic name to destination, filled by send alongside the producer map.
	 */
	private Map<String, Destination> mmapTopicTcp; // map with Topic tcp
	/**
	 * Topic name to its cached producer; send creates at most one producer per topic name while
	 * the session lives.
	 */
	private Map<String, MessageProducer> mmapProducerTcp; // map with TopicPublisher for tcp broadcast

	public CorbitBroadcastServerThread(CorbitBroadcastServer service) {
		super(service);
	}

	/**
	 * Dropped at start so send rebuilds producers on the new session instead of reusing ones tied
	 * to an earlier one.
	 */
	private void clearProducers() {
		getProducersTCP().clear(); // clean up
	}

	private void clearTopics() {
		getTopicsTCP().clear(); // clean up
	}

	/**
	 * Returns null when there is no session or message creation fails; a failure after creation
	 * returns the message with only the properties set so far. send skips a null message. The
	 * model is sent as formatted XML in the modelXML property.
	 */
	private TextMessage createCustomizedIPTCMessage(IPTCModel mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	private TextMessage createCustomizedXMPMessage(XMPModel mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	/**
	 * Adds a tool-id property before the type and the formatted setup XML, so clients can tell
	 * which tool changed without parsing the XML.
	 */
	private TextMessage createExternalToolMessage(IExternalTool mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			msg.setStringProperty("tool-id", mod.getExternalToolID());
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.getSetupXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	/**
	 * Carries only the type property; callers such as the license listener add their own
	 * properties afterwards.
	 */
	private TextMessage createGeneralMessage(String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	/**
	 * Builds a logger whose ID is a random UUID, under the name "broadcast", with a display name
	 * of the current time followed by strName, or by the UUID itself when strName is null or
	 * empty.
	 */
	public static FTLogger createLogger(String strName) {
		String strID = UUID.randomUUID().toString();
		return new FTLogger(strID, "broadcast", LUtil.getTime("HH.mm.ss (SSS) ") + (strName != null && strName.length() >= 1 ? strName : strID));
	}

	/**
	 * Like createServerPropertyMessage but with no default value; each property is set only when
	 * its value is non-null, so a missing old value on a first set is simply absent.
	 */
	private TextMessage createServerInfoMessage(String strKey, String strOldValue, String strNewValue, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strKey != null) {
				msg.setStringProperty("property.key", strKey);
			}
			if (strOldValue != null) {
				msg.setStringProperty("property.oldValue", strOldValue);
			}
			if (strNewValue != null) {
				msg.setStringProperty("property.newValue", strNewValue);
			}
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	/**
	 * The default comes from the caller; the server properties listener looks it up in the allowed
	 * keys map.
	 */
	private TextMessage createServerPropertyMessage(String strKey, String strOldValue, String strNewValue,
			String strDefaultValue, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strKey != null) {
				msg.setStringProperty("property.key", strKey);
			}
			if (strOldValue != null) {
				msg.setStringProperty("property.oldValue", strOldValue);
			}
			if (strNewValue != null) {
				msg.setStringProperty("property.newValue", strNewValue);
			}
			if (strDefaultValue != null) {
				msg.setStringProperty("property.defaultValue", strDefaultValue);
			}
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	private TextMessage createSMTPMessage(SMTPModel mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	private TextMessage createSystemBucketMessage(BucketModel mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	private TextMessage createUserMessage(CorbitUserModel mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	private TextMessage createWorkflowComponentMessage(IWComponentModel mod, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (mod != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(mod.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	/**
	 * Extra entries are set first, so a key named type, modelXML or handler in mapExtra is
	 * overwritten by the fixed properties below. Both the workflow and the handler travel as
	 * formatted XML.
	 */
	private TextMessage createWorkflowMessage(IWorkflowModel workflow, HandlingModel handler, Map<String,String> mapExtra, String strMessageType) {
		TextMessage msg = null;
		try {
			msg = getSessionTcp().createTextMessage();
			if (mapExtra != null) {
				for (String strKey : mapExtra.keySet()) {
					msg.setStringProperty(strKey, mapExtra.get(strKey));
				}
			}
			if (strMessageType != null) {
				msg.setStringProperty("type", strMessageType);
			}
			if (workflow != null) {
				msg.setStringProperty("modelXML", StringUtil.formatXML(workflow.toXML()));
			}
			if (handler != null) {
				msg.setStringProperty("handler", StringUtil.formatXML(handler.toXML()));
			}
		} catch (Exception e) {
			log(Level.WARNING, "Could not create broadcast message", e);
		}
		return msg;
	}

	/**
	 * Runs after doSetup in the base class lifecycle. A port of zero or below skips everything and
	 * only warns, so the service still counts as running but publishes nothing.
	 */
	@Override
	protected void doStart() throws Exception {
		ActiveMQConnectionFactory connectionFactory = null;

		if (getBroadcastPortTcp() > 0) {
			// Clear out all previous values
			clearTopics();
			clearProducers();

			if (isLogging(Level.INFO)) {
				log(Level.INFO, "Starts broadcast on <b>" + getBroadcastHost() + ":" + getBroadcastPortTcp() + "</b>");
			}
			// Starts the broker, whose TCP connector was added in doSetup.
			getBrokerTCP().start(true);

			connectionFactory = new ActiveMQConnectionFactory("vm://" + getBrokerName());
			mconnTcp = connectionFactory.createTopicConnection();
			// JMS connection errors are reported to onException.
			mconnTcp.setExceptionListener(this);
			mconnTcp.start();

			if (isLogging(Level.INFO)) {
				log(Level.INFO, "Connector is created and started");
			}

			// Create a TopicSession
			msessionTcp = mconnTcp.createSession(false, Session.AUTO_ACKNOWLEDGE);

			if (isLogging(Level.INFO)) {
				log(Level.INFO, "Session is created and started");
			}

			// When the license changes, publishes licenseChange on topic.general, with type
			// defaulting to "1" and holder and end time to empty strings when the values are
			// unset.
			LUtil.addPropertyChangeListener("App.license.changed", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent arg0) {
					TextMessage msg = null;
					msg = createGeneralMessage("licenseChange");
					if (msg != null) {
						try {
							msg.setStringProperty("license.type", LUtil.get("App.license.type") == null ? "1" : (String) LUtil.get("App.license.type"));
							msg.setStringProperty("license.holder", LUtil.get("App.license.licensee") == null ? "" : (String) LUtil.get("App.license.licensee"));
							msg.setStringProperty("license.demoEndTime", LUtil.get("App.license.expireDate") == null ? "" : (String) LUtil.get("App.license.expireDate"));
							send(msg, "topic.general");
						} catch (JMSException e) {
							if (isLogging(Level.SEVERE)) {
								log(Level.SEVERE, "Could not notify license change", e);
							}
						}
					}
				}
			});

			// Get notified when the server properties change
			CorbitServer.getPrefManager().addServerPropertiesManagerListener(getListenerServerProperties());
			// Listeners are registered only after the session exists, since every listener builds
			// messages from it.
			CorbitServer.getInfoManager().addServerPropertiesManagerListener(getListenerServerInfo());

			CorbitServer.getCustomIPTCManager().addManagerListener(getListenerCustomizedIPTCManager());
			CorbitServer.getCustomXMPManager().addManagerListener(getListenerCustomizedXMPManager());
			CorbitServer.getSMTPManager().addManagerListener(getListenerSMTPManager());
			CorbitServer.getSystemBucketManager().addManagerListener(getListenerSystemBucketManager());
			CorbitServer.getWComponentManager().addWComponentManagerListener(getListenerWComponentManager());
			CorbitServer.getWorkflowManager().addManagerListener(getListenerWorkflowManager());

			CorbitServer.getExternalToolManager().addExternalToolManagerListener(getListenerExternalToolManager());
			CorbitServer.getUserManager().addManagerListener(getListenerUserManager());

			// Workflows that exist before start get their workflow and property listeners attached
			// and an item.added broadcast, the same as newly added ones.
			if (!CorbitServer.getWorkflowManager().dataModels().isEmpty()) {
				workflowsAdded(CorbitServer.getWorkflowManager().dataModels());
			}
		} else {
			if (isLogging(Level.WARNING)) {
				log(Level.WARNING, "No broadcast port is set, broadcast service is not running");
			}
		}

		connectionFactory = null;
	}

	/**
	 * Runs first in the base class lifecycle. A negative port only warns; zero or more adds the
	 * TCP connector, and errors here are logged rather than thrown, so doStart still runs.
	 */
	@Override
	protected void doSetup() {
		String strServer = null;

		strServer = getConnectorNameTCP();
		if (getBroadcastPortTcp() < 0) {
			if (isLogging(Level.WARNING)) {
				log(Level.WARNING, "No broadcast port is set");
			}
		} else {
			try {
				getBrokerTCP().addConnector(strServer);
			} catch (JMSException e) {
				log(Level.SEVERE, "Error starting TCP broadcast", e);
			} catch (Exception e) {
				log(Level.SEVERE, "Error starting TCP broadcast", e);
			}
		}

		strServer = null;
	}

	/**
	 * Runs even when setup or start failed, because the base class calls it from a finally block.
	 */
	@Override
	protected void doStop() {
		// Cleared first so that connection errors raised while shutting down are not logged by
		// onException.
		mstrBrokerName = null;

		// Stop getting notified when the server properties change
		CorbitServer.getPrefManager().removeServerPropertiesManagerListener(getListenerServerProperties());
		CorbitServer.getInfoManager().removeServerPropertiesManagerListener(getListenerServerInfo());

		CorbitServer.getCustomIPTCManager().removeManagerListener(getListenerCustomizedIPTCManager());
		CorbitServer.getCustomXMPManager().removeManagerListener(getListenerCustomizedXMPManager());
		CorbitServer.getSMTPManager().removeManagerListener(getListenerSMTPManager());
		CorbitServer.getSystemBucketManager().removeManagerListener(getListenerSystemBucketManager());
		CorbitServer.getWComponentManager().removeWComponentManagerListener(getListenerWComponentManager());
		CorbitServer.getWorkflowManager().removeManagerListener(getListenerWorkflowManager());
		CorbitServer.getExternalToolManager().removeExternalToolManagerListener(getListenerExternalToolManager());
		CorbitServer.getUserManager().removeManagerListener(getListenerUserManager());

		// Detaches the per-workflow listeners from every current workflow; no removal messages are
		// broadcast here.
		if (!CorbitServer.getWorkflowManager().dataModels().isEmpty()) {
			workflowsRemoved(CorbitServer.getWorkflowManager().dataModels());
		}

		if (mconnTcp != null) {
			try {
				mconnTcp.close(); // also closes the session and its producers
			} catch (JMSException e) {
				if (isLogging(Level.SEVERE)) {
					log(Level.SEVERE, "Could not close tcp connection", e);
				}
			}
			mconnTcp = null;
			msessionTcp = null;
		}

		// If stop throws, the broker reference is kept and only the error is logged.
		try {
			getBrokerTCP().stop();
			mbrokerTcp = null;
		} catch (Exception e) {
			if (isLogging(Level.SEVERE)) {
				log(Level.SEVERE, "Could not stop tcp broker", e);
			}
		}
	}

	/**
	 * Resolved once and cached: a preferred public local address is chosen as the default, and the
	 * broadcast.host property overrides it; with no address found the default is an empty string.
	 */
	public String getBroadcastHost() {
		if (mstrHost == null) {
			List<String> lstIP = LUtil.getAllLocalIP();
			// select a proper local host address
			mstrHost = LUtil.selectPreferredPublicIP(lstIP, this);
			mstrHost = CorbitServer.getPrefManager().getProperty("broadcast.host", mstrHost == null ? "" : mstrHost);
		}
		return mstrHost;
	}

	/**
	 * Read once from broadcast.port.tcp with 2002 as default and cached; later property changes do
	 * not take effect until the thread is replaced.
	 */
	public int getBroadcastPortTcp() {
		if (miPortTcp == null) {
			miPortTcp = CorbitServer.getPrefManager().getIntProperty("broadcast.port.tcp", 2002);
		}
		return miPortTcp.intValue();
	}

	/**
	 * Example: the prefix CorbitBroker_, then the current time as yyyy-MM-dd_HHmmss_, then an
	 * eight-character ID. A new name is made after doStop clears it.
	 */
	private String getBrokerName() {
		if (mstrBrokerName == null) {
			mstrBrokerName = "CorbitBroker_" + LUtil.getTime("yyyy-MM-dd_HHmmss_") + LUtil.createUUID(8);
		}
		return mstrBrokerName;
	}

	/**
	 * Non-persistent and without JMX, so broadcast messages live only in memory.
	 */
	private BrokerService getBrokerTCP() {
		if (mbrokerTcp == null) {
			mbrokerTcp = new BrokerService();
			mbrokerTcp.setBrokerName(getBrokerName());
			mbrokerTcp.setPersistent(false);
			mbrokerTcp.setUseJmx(false);
		}
		return mbrokerTcp;
	}

	private String getConnectorNameTCP() {
		return "tcp://" + getBroadcastHost() + ":" + getBroadcastPortTcp() + "?wireFormat.cacheEnabled=false&wireFormat.maxFrameSize=" + MAX_FRAME_SIZE;
	}

	/**
	 * Maps added, removed and changed custom IPTC items to item.added, item.removed and
	 * item.modified on topic.customized.iptc; send failures are logged, not thrown.
	 */
	private ServerManagerListener<IPTCModel> getListenerCustomizedIPTCManager() {
		if (mlistenerCustomizedIPTCManager == null) {
			mlistenerCustomizedIPTCManager = new ServerManagerListener<IPTCModel>() {
				@Override
				public void managerDataAdded(IPTCModel mod) {
					try {
						send(createCustomizedIPTCMessage(mod, "item.added"), "topic.customized.iptc");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify customized IPTC added", e);
						}
					}
				}

				@Override
				public void managerDataRemoved(IPTCModel mod) {
					try {
						send(createCustomizedIPTCMessage(mod, "item.removed"), "topic.customized.iptc");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify customized IPTC removed", e);
						}
					}
				}

				@Override
				public void managerDataChanged(IPTCModel mod) {
					try {
						send(createCustomizedIPTCMessage(mod, "item.modified"), "topic.customized.iptc");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify customized IPTCmodified", e);
						}
					}
				}
			};
		}
		return mlistenerCustomizedIPTCManager;
	}

	/**
	 * Same mapping as the IPTC listener, on topic.customized.xmp.
	 */
	private ServerManagerListener<XMPModel> getListenerCustomizedXMPManager() {
		if (mlistenerCustomizedXMPManager == null) {
			mlistenerCustomizedXMPManager = new ServerManagerListener<XMPModel>() {
				@Override
				public void managerDataAdded(XMPModel mod) {
					try {
						send(createCustomizedXMPMessage(mod, "item.added"), "topic.customized.xmp");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify customized XMP added", e);
						}
					}
				}

				@Override
				public void managerDataRemoved(XMPModel mod) {
					try {
						send(createCustomizedXMPMessage(mod, "item.removed"), "topic.customized.xmp");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify customized XMP removed", e);
						}
					}
				}

				@Override
				public void managerDataChanged(XMPModel mod) {
					try {
						send(createCustomizedXMPMessage(mod, "item.modified"), "topic.customized.xmp");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify customized XMPmodified", e);
						}
					}
				}
			};
		}
		return mlistenerCustomizedXMPManager;
	}

	/**
	 * Status, setup and version changes go to topic.integrationTool as statusChange, setupChange
	 * and versionChange; usage changes are ignored.
	 */
	private ExternalToolManagerListener getListenerExternalToolManager() {
		if (mlistenerExternalToolManager == null) {
			mlistenerExternalToolManager = new ExternalToolManagerListener() {
				public void externalToolStatusChanged(IExternalTool tool) {
					try {
						TextMessage msg = createExternalToolMessage(tool, "statusChange");
						send(msg, "topic.integrationTool");
						msg = null;
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify external tool status change", e);
						}
					}
				}

				public void externalToolSetupChanged(IExternalTool tool) {
					try {
						TextMessage msg = createExternalToolMessage(tool, "setupChange");
						send(msg, "topic.integrationTool");
						msg = null;
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify external tool setup change", e);
						}
					}
				}

				public void externalToolVersionChanged(IExternalTool tool) {
					try {
						TextMessage msg = createExternalToolMessage(tool, "versionChange");
						send(msg, "topic.integrationTool");
						msg = null;
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify external tool version change", e);
						}
					}
				}

				public void externalToolUsageChanged(List<String> rgstrUsedToolIDs) {
				}
			};
		}
		return mlistenerExternalToolManager;
	}

	/**
	 * Only set events are broadcast, as serverInfoSet on topic.general; removals send nothing.
	 */
	private ServerPropertiesManagerListener getListenerServerInfo() {
		if (mlistenerServerInfo == null) {
			mlistenerServerInfo = new ServerPropertiesManagerListener() {
				@Override
				public void serverPropertyRemoved(String strKey, String strOldValue) {
					// Not needed
				}

				@Override
				public void serverPropertySet(String strKey, String strOldValue, String strNewValue) {
					try {
						send(createServerInfoMessage(strKey, strOldValue, strNewValue, "serverInfoSet"), "topic.general");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify server info key '<b>" + strKey + "</b>' set value <b>"+ strNewValue + "</b> (was "+ strOldValue + ")", e);
						}
					}
				}
			};
		}
		return mlistenerServerInfo;
	}

	/**
	 * Set events go out as serverPropertySet with the key's default value added; removals send
	 * nothing.
	 */
	private ServerPropertiesManagerListener getListenerServerProperties() {
		if (mlistenerServerProperties == null) {
			mlistenerServerProperties = new ServerPropertiesManagerListener() {
				@Override
				public void serverPropertyRemoved(String strKey, String strOldValue) {
					// Not needed
				}

				@Override
				public void serverPropertySet(String strKey, String strOldValue, String strNewValue) {
					try {
						// The value from the allowed keys map is cast to String and is null for a
						// key not in that map, which just leaves the default property off the
						// message.
						String strDefault = (String) CorbitServer.getPrefManager().getAllowedKeys().get(strKey);
						send(createServerPropertyMessage(strKey, strOldValue, strNewValue, strDefault, "serverPropertySet"), "topic.general");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify server property '<b>" + strKey + "</b>' set value <b>"+ strNewValue + "</b> (was "+ strOldValue + ")", e);
						}
					}
				}
			};
		}
		return mlistenerServerProperties;
	}

	/**
	 * SMTP configuration changes are sent on topic.smtp with the usual item.* types.
	 */
	private ServerManagerListener<SMTPModel> getListenerSMTPManager() {
		if (mlistenerSMTPManager == null) {
			mlistenerSMTPManager = new ServerManagerListener<SMTPModel>() {
				@Override
				public void managerDataAdded(SMTPModel mod) {
					try {
						send(createSMTPMessage(mod, "item.added"), "topic.smtp");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify SMTP added", e);
						}
					}
				}

				@Override
				public void managerDataRemoved(SMTPModel mod) {
					try {
						send(createSMTPMessage(mod, "item.removed"), "topic.smtp");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify SMTP removed", e);
						}
					}
				}

				@Override
				public void managerDataChanged(SMTPModel mod) {
					try {
						send(createSMTPMessage(mod, "item.modified"), "topic.smtp");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify SMTP modified", e);
						}
					}
				}
			};
		}
		return mlistenerSMTPManager;
	}

	/**
	 * System bucket changes are sent on topic.systemBucket with the usual item.* types.
	 */
	private ServerManagerListener<BucketModel> getListenerSystemBucketManager() {
		if (mlistenerSystemBucketManager == null) {
			mlistenerSystemBucketManager = new ServerManagerListener<BucketModel>() {
				@Override
				public void managerDataAdded(BucketModel mod) {
					try {
						send(createSystemBucketMessage(mod, "item.added"), "topic.systemBucket");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify system bucket added", e);
						}
					}
				}

				@Override
				public void managerDataRemoved(BucketModel mod) {
					try {
						send(createSystemBucketMessage(mod, "item.removed"), "topic.systemBucket");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify system bucket removed", e);
						}
					}
				}

				@Override
				public void managerDataChanged(BucketModel mod) {
					try {
						send(createSystemBucketMessage(mod, "item.modified"), "topic.systemBucket");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify system bucket modified", e);
						}
					}
				}
			};
		}
		return mlistenerSystemBucketManager;
	}

	/**
	 * User changes are sent on topic.user with the usual item.* types and the user model as XML.
	 */
	private ServerManagerListener<CorbitUserModel> getListenerUserManager() {
		if (mlistenerUserManager == null) {
			mlistenerUserManager = new ServerManagerListener<CorbitUserModel>() {
				@Override
				public void managerDataAdded(CorbitUserModel mod) {
					try {
						send(createUserMessage(mod, "item.added"), "topic.user");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify user added", e);
						}
					}
				}

				@Override
				public void managerDataRemoved(CorbitUserModel mod) {
					try {
						send(createUserMessage(mod, "item.removed"), "topic.user");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify user removed", e);
						}
					}
				}

				@Override
				public void managerDataChanged(CorbitUserModel mod) {
					try {
						send(createUserMessage(mod, "item.modified"), "topic.user");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify user modified", e);
						}
					}
				}
			};
		}
		return mlistenerUserManager;
	}

	/**
	 * Component added, changed and removed go to topic.workflow.component; component class events
	 * send nothing.
	 */
	private WComponentManagerListener getListenerWComponentManager() {
		if (mlistenerWComponentManager == null) {
			mlistenerWComponentManager = new WComponentManagerListener() {
				@Override
				public void workflowComponentAdded(IWComponentModel mod) {
					try {
						send(createWorkflowComponentMessage(mod, "item.added"), "topic.workflow.component");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify workflow component added", e);
						}
					}
				}
				@Override
				public void workflowComponentChanged(IWComponentModel mod) {
					try {
						send(createWorkflowComponentMessage(mod, "item.modified"), "topic.workflow.component");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify workflow component modified", e);
						}
					}
				}
				@Override
				public void workflowComponentClassAdded(String strClassID) {
				}
				@Override
				public void workflowComponentClassRemoved(String strClass) {
				}
				@Override
				public void workflowComponentRemoved(IWComponentModel mod) {
					try {
						send(createWorkflowComponentMessage(mod, "item.removed"), "topic.workflow.component");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify workflow component removed", e);
						}
					}
				}
			};
		}
		return mlistenerWComponentManager;
	}

	/**
	 * One listener is shared by every workflow, and each event is told apart by the workflow XML
	 * in the message. A suspension change is sent with the same objectChange type as an object
	 * change, a cache load has no handler, and source changes send nothing.
	 */
	private ServerWorkflowListener getListenerWorkflow() {
		if (mlistenerWorkflow == null) {
			mlistenerWorkflow = new ServerWorkflowListener() {
				@Override
				public void workflowCacheLoaded(ServerWorkflowModel workflow) {
					sendWorkflowLiveMessage (workflow, null, "cacheLoaded");
				}

				@Override
				public void workflowObjectChange(ServerWorkflowModel workflow, HandlingModel handler) {
					sendWorkflowLiveMessage(workflow, handler, "objectChange");
				}

				@Override
				public void workflowObjectDone(ServerWorkflowModel workflow, HandlingModel handler) {
					sendWorkflowLiveMessage(workflow, handler, "objectDone");
				}

				@Override
				public void workflowObjectSuspensionChange(ServerWorkflowModel workflow, HandlingModel handler) {
					sendWorkflowLiveMessage(workflow, handler, "objectChange");
				}

				@Override
				public void workflowSourceChange(ServerWorkflowModel workflow, AWorkflowSourceModel source, String strProperty) {
				}
			};
		}
		return mlistenerWorkflow;
	}

	/**
	 * Adds and removes also attach or detach the per-workflow listeners through workflowsAdded and
	 * workflowsRemoved; a change is broadcast directly as item.modified.
	 */
	private ServerManagerListener<ServerWorkflowModel> getListenerWorkflowManager() {
		if (mlistenerWorkflowManager == null) {
			mlistenerWorkflowManager = new ServerManagerListener<ServerWorkflowModel>() {
				@Override
				public void managerDataAdded(ServerWorkflowModel workflow) {
					workflowsAdded(Arrays.asList(workflow));
				}

				@Override
				public void managerDataChanged(ServerWorkflowModel workflow) {
					try {
						send(createWorkflowMessage(workflow, null, null, "item.modified"), "topic.workflow");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify workflow modified", e);
						}
					}
				}

				@Override
				public void managerDataRemoved(ServerWorkflowModel workflow) {
					// Listeners are detached before the removal message is sent, so no further
					// live events follow for this workflow.
					workflowsRemoved(Arrays.asList(workflow));

					try {
						send(createWorkflowMessage(workflow, null, null, "item.removed"), "topic.workflow");
					} catch (JMSException e) {
						if (isLogging(Level.SEVERE)) {
							log(Level.SEVERE, "Could not notify workflow removed", e);
						}
					}
				}
			};
		}
		return mlistenerWorkflowManager;
	}

	/**
	 * Sends each workflow property change as item.modified on topic.workflow, with the property
	 * name and the non-null old and new values as string properties; the event source is cast to
	 * IWorkflowModel.
	 */
	private PropertyChangeListener getListenerWorkflowPropertyChange() {
		if (mlistenerWorkflowPropertyChange == null) {
			mlistenerWorkflowPropertyChange = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					Map<String, String> mapExtra = new HashMap<String, String>();
					mapExtra.put("property", evt.getPropertyName());
					if (evt.getOldValue() != null) {
						mapExtra.put("oldValue", evt.getOldValue().toString());
					}
					if (evt.getNewValue() != null) {
						mapExtra.put("newValue", evt.getNewValue().toString());
					}
					sendWorkflowLiveMessage((IWorkflowModel)evt.getSource(), null, mapExtra, "item.modified");
					mapExtra = null;
				}
			};
		}
		return mlistenerWorkflowPropertyChange;
	}

	private Map<String, MessageProducer> getProducersTCP() {
		if (mmapProducerTcp == null) {
			mmapProducerTcp = new HashMap<String, MessageProducer>();
		}
		return mmapProducerTcp;
	}

	private Map<String, Destination> getTopicsTCP() {
		if (mmapTopicTcp == null) {
			mmapTopicTcp = new HashMap<String, Destination>();
		}
		return mmapTopicTcp;
	}

	/**
	 * Null before doStart and after doStop; the create methods catch the resulting failure and
	 * return null.
	 */
	public Session getSessionTcp() {
		return msessionTcp;
	}

	/**
	 * This is where JMS is sending errors etc about the connection
	 */
	public void onException(JMSException e) {
		// Only logs while a broker name is set, which doStop clears first.
		if (mstrBrokerName != null && isLogging(Level.SEVERE)) { // No error if stopping broker
			log(Level.SEVERE, "Error in broadcast service [code " + e.getErrorCode() + "] ", e);
		}
	}

	/**
	 * This is the common send method that creates topic and is thread safe
	 */
	public void send(Message msg, String strTopic) throws JMSException {
		MessageProducer producer = null;
		Topic topic = null;

		// A null message, as the create methods return on failure, is skipped without error.
		if (msg != null) {
			synchronized (SYNC_SEND) {
				producer = getProducersTCP().get(strTopic);

				// First send to a topic name creates the topic and a non-persistent producer and
				// caches both; later sends reuse the producer.
				if (producer == null) {
					// Create the topic
					topic = getSessionTcp().createTopic(strTopic);
					producer = getSessionTcp().createProducer(topic);
					producer.setDeliveryMode (DeliveryMode.NON_PERSISTENT);
					getTopicsTCP().put(strTopic, topic); // Save these now for a pervasive producer
					getProducersTCP().put(strTopic, producer); // reuse this producer next time
				}

				// Each message gets a fresh correlation ID, the current time as timestamp and its
				// own Corbit.message.uuid, so clients can tell every message apart.
				msg.setJMSCorrelationID (UUID.randomUUID().toString());
				msg.setJMSTimestamp (System.currentTimeMillis());
				msg.setStringProperty ("Corbit.message.uuid", UUID.randomUUID().toString());
				// Send message
				producer.send(msg);
			}
		}
		producer = null;
		topic = null;
	}

	/**
	 * Shortcut with no extra properties.
	 */
	private void sendWorkflowLiveMessage(IWorkflowModel workflow, HandlingModel handler, String strMessageType) {
		sendWorkflowLiveMessage(workflow, handler, null, strMessageType);
	}

	/**
	 * Errors are logged with the message type and the workflow, and are never thrown to the
	 * listener that called it.
	 */
	private void sendWorkflowLiveMessage(IWorkflowModel workflow, HandlingModel handler, Map<String,String> mapExtra, String strMessageType) {
		try {
			send(createWorkflowMessage(workflow, handler, mapExtra, strMessageType), "topic.workflow");
		} catch (JMSException e) {
			if (isLogging(Level.SEVERE)) {
				log(Level.SEVERE, "Could not send workflow live message (type "+strMessageType+") for workflow " + workflow, e);
			}
		}
	}

	/**
	 * Attaches the shared workflow and property listeners to each workflow and broadcasts
	 * item.added for it; a send failure is logged and the loop goes on with the next workflow.
	 */
	private void workflowsAdded(List<ServerWorkflowModel> lstData) {
		for (ServerWorkflowModel workflow : lstData) {
			workflow.addWorkflowListener(getListenerWorkflow());
			workflow.addPropertyChangeListener(getListenerWorkflowPropertyChange());
			try {
				send(createWorkflowMessage(workflow, null, null, "item.added"), "topic.workflow");
			} catch (JMSException e) {
				if (isLogging(Level.SEVERE)) {
					log(Level.SEVERE, "Could not notify workflow added", e);
				}
			}
		}
	}

	/**
	 * Only detaches listeners; callers send any removal message themselves.
	 */
	private void workflowsRemoved(List<ServerWorkflowModel> lstData) {
		for (ServerWorkflowModel workflow : lstData) {
			workflow.removeWorkflowListener(getListenerWorkflow());
			workflow.removePropertyChangeListener(getListenerWorkflowPropertyChange());
		}
	}
}
