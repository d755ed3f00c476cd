/*
 * Keeps a Portfolio action's settings as string model properties: the server reference, the task
 * name and an XML task setup held as text. Getters turn the text back into a task value or a DOM
 * element, and setters write it back.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.logging.Level;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.http.BHttpResponse;
import se.obmevo.util.StringUtil;

/**
 * Portfolio action: runs its task (get assets, originals or derivatives, update assets) on a
 * Portfolio server.
 */
public abstract class ActionPortfolioModel extends AWorkflowActionModel implements IPortfolioServerDataSource {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SERVER_VCID = "serverVCID";
	public static final String P_TASK = "task";
	public static final String P_XML_PORTFOLIO_TASK_SETUP = "xml-portfolioTaskSetup";

	/**
	 * Called when a file of the task is downloaded; the server action handles it.
	 */
	public void fileDownloaded(BHttpResponse response, HandlingModel handler, IItemWrapper item, FTFile fileSource)
			throws WorkflowRuntimeException {
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_PORTFOLIO;
	}

	public String getPortfolioServerVCID() {
		return getModelProperty(P_SERVER_VCID, "");
	}

	public Element getPortfolioTaskSetup() {
		String strXML = getModelProperty(P_XML_PORTFOLIO_TASK_SETUP, "");
		try {
			// An empty stored value returns null without any parsing, so null means there is no
			// setup.
			return strXML.isEmpty() ? null : StringUtil.getXMLRootElement(strXML);
		} catch (IOException e) {
			// A parse failure is only logged and also yields null, so callers cannot tell it apart
			// from an unset setup.
			log(Level.WARNING, "Could not read portfolioTaskSetup", e);
			return null;
		}
	}

	public PortfolioTask getTask() {
		PortfolioTask value = PortfolioTask.parse(getModelProperty(P_TASK, ""));
		// Substitutes NONE when parsing yields null, so callers never get null here.
		return value == null ? PortfolioTask.NONE : value;
	}

	public void setPortfolioServerVCID(String str) {
		setModelProperty(P_SERVER_VCID, str, false);
	}

	public void setPortfolioTaskSetup(Element el) {
		try {
			// A TransformerException is logged at warning level and not rethrown, so the caller
			// sees no failure.
			setModelProperty(P_XML_PORTFOLIO_TASK_SETUP, el, false);
		} catch (TransformerException e) {
			log(Level.WARNING, "Could not store portfolioTaskSetup", e);
		}
	}

	public void setTask(PortfolioTask value) {
		// A null task is stored as null; otherwise its value string is stored, which getTask
		// parses back.
		setModelProperty(P_TASK, value == null ? null : value.getValue(), false);
	}
}
