/*
 * Saves a customized XMP definition from client XML. It parses the XML into an XMPModel and stores
 * it through the custom XMP manager under the requesting user's VCID, or "unknown" when there is
 * no user. It replies with the saved model wrapped in "savedModel", or with an error code when the
 * manager returns null.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * Saves a customized XMP
 * 
 */
public class APISaveCustomizedXMP extends AFTRequest {

	@Override
	public void executeImpl() throws IOException, TransformerException {
		String strDataXML = getParameter("dataXML", "");
		XMPModel mod = null;
		LHttpErrorNotification error = null;

		mod = new XMPModel();
		// The root element of dataXML is loaded into a fresh model; an empty parameter is passed
		// through to StringUtil unchanged.
		mod.setXML(StringUtil.getXMLRootElement(strDataXML));

		// change returns the stored model or null; the result replaces mod, so the branch below
		// tests the outcome of the save.
		mod = CorbitServer.getCustomXMPManager().change(mod, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
		if(mod != null) {
			log(Level.FINER, LogUtil.wrapCollapsible("Saved " + mod.getName(), mod.toHTMLString()));
			Document doc = StringUtil.getEmptyDocument("savedModel");
			// The echoed XML is the manager's returned model, which may differ from what the
			// client sent.
			doc.getDocumentElement().appendChild(doc.adoptNode(mod.toXML()));
			getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), doc.getDocumentElement());
			doc = null;
			
		} else {
			log(Level.WARNING, "Could not save component");
			getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[]{error});
		}

		strDataXML = null;
		mod = null;
		error = null;
	}
}
