/*
 * Abstract model of a Cargo action: the Cargo server by VCID, the task, and the task's setup as
 * XML. The setup element is kept as serialized text under "xml-cargoTaskSetup" and parsed back
 * into a root element on each read. Failures to read or store it are logged as warnings, not
 * thrown.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.logging.Level;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.util.StringUtil;

/**
 * Cargo action: runs its task (create job, add or attach files, update) on a Cargo server.
 */
public abstract class ActionCargoModel extends AWorkflowActionModel implements ICargoServerDataSource {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SERVER_VCID = "serverVCID";
	public static final String P_TASK = "task";
	public static final String P_XML_CARGO_TASK_SETUP = "xml-cargoTaskSetup";

	public String getCargoServerVCID() {
		return getModelProperty(P_SERVER_VCID, "");
	}

	public Element getCargoTaskSetup() {
		String strXML = getModelProperty(P_XML_CARGO_TASK_SETUP, "");
		try {
			// Empty stored text gives null without parsing, so null means both that no setup is
			// stored and that it could not be read.
			return strXML.isEmpty() ? null : StringUtil.getXMLRootElement(strXML);
		} catch (IOException e) {
			log(Level.WARNING, "Could not read cargoTaskSetup", e);
			return null;
		}
	}

	@Override
	public String getClassID() {
		// The class ID is a fixed text here, not a CorbitConstants value as in the other actions.
		return "system.action.cargo";
	}

	public CargoTask getTask() {
		// No default is applied here; the result is whatever CargoTask.parse gives for the stored
		// text.
		return CargoTask.parse(getModelProperty(P_TASK, ""));
	}

	public void setCargoServerVCID(String str) {
		setModelProperty(P_SERVER_VCID, str, false);
	}

	public void setCargoTaskSetup(Element el) {
		try {
			// If serializing fails, the error is only logged, so the caller cannot tell that the
			// setup was not stored.
			setModelProperty(P_XML_CARGO_TASK_SETUP, el, false);
		} catch (TransformerException e) {
			log(Level.WARNING, "Could not store cargoTaskSetup", e);
		}
	}

	public void setTask(CargoTask value) {
		setModelProperty(P_TASK, value == null ? null : value.getValue(), false);
	}
}
