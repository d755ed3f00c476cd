/*
 * Keeps a Portfolio catalog source's settings as model properties: the server VCID as a string and
 * the task setup stored under its own key, which getPortfolioTaskSetup reads back as XML text and
 * parses into a DOM element. The source reports no files in any folder and holds no file. Failures
 * to read or store the setup are logged as warnings, not thrown.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.util.StringUtil;

/**
 * Portfolio catalog source: finds assets on a Portfolio server with its "get assets" task.
 */
public abstract class SourcePortfolioCatalogModel extends AWorkflowSourceModel implements IPortfolioServerDataSource {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_PORTFOLIO_SERVER_VCID = "serverVCID";
	public static final String P_PORTFOLIO_TASK_SETUP = "xml-portfolioTaskSetup";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_SOURCE_PORTFOLIO_CATALOG;
	}

	@Override
	public int getFolderFileCount(String strFolder) {
		// Gives 0 for every folder name.
		return 0;
	}

	public String getPortfolioServerVCID() {
		return getModelProperty(P_PORTFOLIO_SERVER_VCID, "");
	}

	@Override
	public Element getPortfolioTaskSetup() {
		String strXML = getModelProperty(P_PORTFOLIO_TASK_SETUP, "");
		try {
			// An unset or empty property gives null without parsing, and a parse failure is logged
			// and also gives null, so callers cannot tell the two apart.
			return strXML.isEmpty() ? null : StringUtil.getXMLRootElement(strXML);
		} catch (IOException e) {
			log(Level.WARNING, "Could not read portfolioTaskSetup", e);
			return null;
		}
	}

	@Override
	public boolean hasFile(String strFile) {
		return false;
	}

	public void setPortfolioServerVCID(String strVCID) {
		setModelProperty(P_PORTFOLIO_SERVER_VCID, strVCID, false);
	}

	@Override
	public void setPortfolioTaskSetup(Element el) {
		try {
			// On failure only a warning is logged, and the caller is not told.
			setModelProperty(P_PORTFOLIO_TASK_SETUP, el, false);
		} catch (TransformerException e) {
			log(Level.WARNING, "Could not store portfolioTaskSetup", e);
		}
	}
}
