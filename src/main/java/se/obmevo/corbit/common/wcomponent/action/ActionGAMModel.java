/*
 * Holds the shared settings of a Google Ad Manager action: a server VCID, the task to run and a
 * task setup kept as XML text. The class is abstract, and subclasses supply GAMServerProperty to
 * turn the server reference into a server model. The setup is converted between a DOM Element and
 * stored text on each get and set, and read or write failures are logged as warnings.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.logging.Level;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMTask;
import se.obmevo.util.StringUtil;

/**
 * Google Ad Manager action: runs its task (add a creative to a line item) on a Google Ad Manager
 * server.
 */
public abstract class ActionGAMModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SERVER_VCID = "serverVCID";
	public static final String P_TASK = "task";
	public static final String P_XML_GAM_TASK_SETUP = "xml-gamTaskSetup";

	/**
	 * Returns the server model of the server VCID.
	 */
	public abstract GAMServerModel GAMServerProperty();

	@Override
	public String getClassID() {
		return "system.action.GAM";
	}

	public String getGAMServerVCID() {
		return getModelProperty(P_SERVER_VCID, "");
	}

	public Element getGAMTaskSetup() {
		String strXML = getModelProperty(P_XML_GAM_TASK_SETUP, "");
		try {
			// The stored text is parsed again on every call; empty text and unreadable XML both
			// give null, so callers must check for null.
			return strXML.isEmpty() ? null : StringUtil.getXMLRootElement(strXML);
		} catch (IOException e) {
			log(Level.WARNING, "Could not read gamTaskSetup", e);
			return null;
		}
	}

	public GAMTask getTask() {
		return GAMTask.parse(getModelProperty(P_TASK, ""));
	}

	public void setGAMServerVCID(String str) {
		setModelProperty(P_SERVER_VCID, str, false);
	}

	public void setGAMTaskSetup(Element el) {
		try {
			setModelProperty(P_XML_GAM_TASK_SETUP, el, false);
		} catch (TransformerException e) {
			// A failure to turn the element into text is logged and not passed on to the caller.
			log(Level.WARNING, "Could not store gamTaskSetup", e);
		}
	}

	public void setTask(GAMTask value) {
		setModelProperty(P_TASK, value == null ? null : value.getValue(), false);
	}
}
