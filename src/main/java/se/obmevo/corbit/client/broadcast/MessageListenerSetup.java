/*
 * Applies setup broadcasts received over JMS to the client's local managers. onMessageImpl passes
 * only TextMessage instances to handleUpdate, which reads the "setupCategory", "type" and
 * "modelXML" properties. For most categories it builds the matching model from the XML's root
 * element, then calls change on that category's manager for "item.added" or "item.modified" and
 * remove for "item.removed". External-tool messages instead go through a per-tool timestamp filter
 * held in mmapLatestMessage, and surviving setup XML is pushed to every tool with that id.
 */
package se.obmevo.corbit.client.broadcast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.SetupCategory;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.external.IExternalTool;
import se.obmevo.util.StringUtil;

public class MessageListenerSetup extends ABroadcastListener {
	/**
	 * For external tools the message timestamp is used.
	 */
	private Map<String, Long> mmapLatestMessage;
	
	/**
	 * Creates the map on first use; keys are "tool-id" values and values are the JMS timestamp of
	 * the last accepted message for that tool.
	 */
	private Map<String, Long> getLatestUpdate() {
		if (mmapLatestMessage == null) {
			mmapLatestMessage = new HashMap<String, Long>();
		}
		return mmapLatestMessage;
	}
	
	private void handleUpdate(TextMessage message)
			throws IOException, JMSException {
		AVersionModel data = null;
		// The category picks the model and manager, and "type" then picks change or remove; any
		// other type value builds the model but applies nothing.
		SetupCategory cat = SetupCategory.parse(message
				.getStringProperty("setupCategory"));
		String strType = message
				.getStringProperty("type");
		try {
			switch (cat) {
			case XMP:
				data = new XMPModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getCustomXMPManager()
							.change((XMPModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getCustomXMPManager().remove(
							(XMPModel) data);
					break;
				}
				break;
			case IPTC:
				data = new IPTCModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getCustomIPTCManager().change(
							(IPTCModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getCustomIPTCManager().remove(
							(IPTCModel) data);
					break;
				}
				break;
			case SMTP:
				data = new SMTPModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getSMTPManager().change((SMTPModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getSMTPManager().remove((SMTPModel) data);
					break;
				}
				break;
			case CARGO_SERVER:
				// The client-side subclass is instantiated here but passed to the manager cast to
				// the common CargoServerModel type; the portfolio and GAM cases below follow the
				// same pattern.
				data = new ClientCargoServerModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getCargoServerManager().change(
							(CargoServerModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getCargoServerManager().remove(
							(CargoServerModel) data);
					break;
				}
				break;
			case PORTFOLIO_SERVER:
				data = new ClientPortfolioServerModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getPortfolioServerManager().change(
							(PortfolioServerModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getPortfolioServerManager().remove(
							(PortfolioServerModel) data);
					break;
				}
				break;
			case GAM_SERVER:
				data = new ClientGAMServerModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getGAMServerManager().change(
							(GAMServerModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getGAMServerManager().remove(
							(GAMServerModel) data);
					break;
				}
				break;
			case USER:
				data = new CorbitUserModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getUserManager().change(
							(CorbitUserModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getUserManager().remove(
							(CorbitUserModel) data);
					break;
				}
				break;
			case WORKFLOW_COMPONENT:
				// Unlike the other categories, the workflow component model is produced by the
				// manager from the XML rather than by a constructor plus setXML, and it is then
				// cast to IWComponentModel.
				data = CorbitClientUtil.getWComponentManager()
						.createWComponent(
								StringUtil.getXMLRootElement(message
										.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getWComponentManager().change(
							(IWComponentModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getWComponentManager().remove(
							(IWComponentModel) data);
					break;
				}
				break;
			case WORKFLOW:
				data = new WorkflowSetupModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getWorkflowSetupManager().change(
							(WorkflowSetupModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getWorkflowSetupManager().remove(
							(WorkflowSetupModel) data);
					break;
				}
				break;
			case SYSTEM_BUCKET:
				data = new BucketModel();
				data.setXML(StringUtil.getXMLRootElement(message
						.getStringProperty("modelXML")));
				switch (strType) {
				case "item.added":
				case "item.modified":
					CorbitClientUtil.getSystemBucketManager().change(
							(BucketModel) data);
					break;
				case "item.removed":
					CorbitClientUtil.getSystemBucketManager().remove(
							(BucketModel) data);
					break;
				}
				break;
			case EXTERNAL_TOOL:
				String strToolID = message
						.getStringProperty("tool-id");
				String strSetupXML = message
						.getStringProperty("modelXML");
				
				// Only messages at least as new as the stored one pass: with 1000 stored, a
				// message stamped 990 is dropped, while 1000 or 1200 is accepted and becomes the
				// new stored value.
				long lTimestamp = message.getJMSTimestamp();
				// The first message for an unseen tool id is always accepted, because containsKey
				// fails before get is reached.
				if (!getLatestUpdate().containsKey(strToolID) ||
						lTimestamp >= getLatestUpdate().get(strToolID)) {
					// Only keep the latest message.
					getLatestUpdate().put(strToolID, lTimestamp);

					switch (strType) {
					case "statusChange":
						break;
					case "setupChange":
						break;
					case "versionChange":
						break;
					}
					// Every tool whose id equals the message's "tool-id" gets the setup XML; if
					// none match, nothing is applied but the timestamp is still recorded.
					for (IExternalTool tool : CorbitClientUtil
							.getExternalToolManager().getAllExternalTools()) {
						if (tool.getExternalToolID().equals(strToolID)) {
							tool.setSetupXML(StringUtil
									.getXMLRootElement(strSetupXML), true, true);
						}
					}
				}
			}
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			// Reflection failures while building or applying a model are only logged here, so
			// handleUpdate returns normally and onMessageImpl still reports the message as
			// handled.
			CorbitClient.debug(
					"Could not handle broadcast of category + " + cat
							+ " and type " + strType, e);
		}
	}

	@Override
	public boolean onMessageImpl(Message message) throws JMSException {
		boolean fHandled = false;
		
		// Messages that are not TextMessage are left unread and reported as not handled.
		if (message instanceof TextMessage) {
			try {
				handleUpdate((TextMessage) message);
				// This flag is set even when the category or type matched nothing or a reflection
				// error was logged; only an IOException leaves it false.
				fHandled = true;
			} catch (IOException e) {
				// An IOException is printed and the method returns false, whereas a JMSException
				// propagates to the caller.
				e.printStackTrace();
			}
		}
		
		return fHandled;
	}

}
