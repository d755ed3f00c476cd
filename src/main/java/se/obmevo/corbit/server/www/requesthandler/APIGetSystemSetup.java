/*
 * Builds one XML "SystemSetup" document that gives a client the server's whole configuration in a
 * single response. It adds, in order, statistics, the workflow component class IDs, workflows,
 * live workflows and the component pool. It then adds SMTP, cargo, GAM and portfolio server
 * records, users, system buckets, customized IPTCs, customized and default XMPs, the external
 * tools and a plugin list. Each section reads its models from a static manager on CorbitServer and
 * serializes them with toXML or getSetupXML. Only the statistics step and each external tool are
 * guarded: a failure there is logged and that part is left out, while any other exception ends the
 * request before a response is sent.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerXMPManager;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.external.IExternalTool;
import se.obmevo.util.StringUtil;

/**
 * Requests system setup for the client
 * 
 */
public class APIGetSystemSetup extends AFTRequest {

	/**
	 * Runs on the request thread and writes its answer through getRequester(); the parameters of
	 * the request are not read at all.
	 */
	@Override
	public void executeImpl() throws IOException, TransformerException {
		List<? extends AVersionModel> lstDataT = null;
		// Every section is created in this document, and any node from another document must be
		// adopted into it first, because DOM refuses to append a node owned by a different
		// document.
		Document doc = StringUtil.getEmptyDocument("SystemSetup");
		Element elRoot = doc.getDocumentElement();
		Element elTmp = null;

		log(Level.FINE, "Gets statistics...");
		try {
			// Both bounds are taken from the current time a moment apart, so the statistics call
			// gets an almost empty time range.
			Date dateStart = new Date();
			Date dateEnd = new Date();
			elRoot.appendChild(doc.adoptNode(CorbitServerUtil.getStatistics(dateStart, dateEnd, getRequester())));
		} catch(DOMException | IOException | SQLException e) {
			// When statistics fail, the document simply has no statistics element and the build
			// goes on; the response is still sent with OK.
			log(Level.SEVERE, "Error getting statistics", e);
		}
		log(Level.FINE, "Has statistics");

		// Workflow component classes on server
		elTmp = doc.createElement("workflowComponentClassList");
		Element elWCC = null;
		// Sends only the class ID of each registered component class, as the text of its own
		// element, not the full component model.
		for(IWComponentModel wc : CorbitServer.getWComponentManager().getClasses()) {
			elWCC = doc.createElement("workflowComponentClass");
			elWCC.appendChild(doc.createTextNode(wc.getClassID()));
			elTmp.appendChild(elWCC);
		}
		elWCC = null;
		elRoot.appendChild(elTmp);

		// Workflow Data
		lstDataT = (List<? extends AVersionModel>)(List)CorbitServer.getWorkflowManager().getDataModels();
		elTmp = doc.createElement("workflowListData");
		// The attribute equals the number of workflowData children added below; for 3 models the
		// result is workflowCount="3" with three children.
		elTmp.setAttribute("workflowCount", "" + lstDataT.size());
		log(Level.FINE, "Has #" + lstDataT.size() + " workflow setup models");
		Element elW = null;
		for(AVersionModel workflow : lstDataT) {
			elW = doc.createElement("workflowData");
			// Each workflow is wrapped in its own workflowData element, unlike the later sections,
			// which append the model XML directly.
			elW.appendChild(doc.adoptNode(workflow.toXML()));
			elTmp.appendChild(elW);
		}
		elW = null;
		elRoot.appendChild(elTmp); // Ok if nothing

		// Live-Workflow Data
		lstDataT = (List<? extends AVersionModel>)(List)CorbitServer.getLiveWorkflowManager().getDataModels();
		elTmp = doc.createElement("liveWorkflowListData");
		elTmp.setAttribute("liveWorkflowCount", "" + lstDataT.size());
		log(Level.FINE, "Has #" + lstDataT.size() + " live workflow models");
		for(AVersionModel workflow : lstDataT) {
			elW = doc.createElement("liveWorkflowData");
			elW.appendChild(doc.adoptNode(workflow.toXML()));
			elTmp.appendChild(elW);
		}
		elW = null;
		elRoot.appendChild(elTmp); // Ok if nothing

		// Workflow component data, pool on server
		elTmp = doc.createElement("wComponentListData");
		// These three counts come from the manager's properties, not from getModels(), so they
		// need not match the number of children appended below.
		elTmp.setAttribute("sourceCount", "" + CorbitServer.getWComponentManager().sourceCountProperty().get());
		elTmp.setAttribute("filterCount", "" + CorbitServer.getWComponentManager().filterCountProperty().get());
		elTmp.setAttribute("actionCount", "" + CorbitServer.getWComponentManager().actionCountProperty().get());
		for(IWComponentModel cmp : CorbitServer.getWComponentManager().getModels()) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);

		// SMTP Data
		lstDataT = CorbitServer.getSMTPManager().getDataModels();
		elTmp = doc.createElement("smtpListData");
		elTmp.setAttribute("smtpCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);

		// Cargo Server Data
		lstDataT = CorbitServer.getCargoServerManager().getDataModels();
		elTmp = doc.createElement("cargoServerListData");
		elTmp.setAttribute("cargoServerCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);
		
		// GAM-Server Data
		lstDataT = CorbitServer.getGAMServerManager().getDataModels();
		elTmp = doc.createElement("GAMServerListData");
		elTmp.setAttribute("GAMServerCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);
		
		// PortfolioServer Data
		lstDataT = CorbitServer.getPortfolioServerManager().getDataModels();
		elTmp = doc.createElement("portfolioServerListData");
		elTmp.setAttribute("portfolioServerCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);
		
		// User database data
		lstDataT = CorbitServer.getUserManager().getDataModels();
		elTmp = doc.createElement("userListData");
		elTmp.setAttribute("dataCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);

		// System bucket data
		lstDataT = CorbitServer.getSystemBucketManager().getDataModels();
		elTmp = doc.createElement("systemBucketListData");
		elTmp.setAttribute("systemBucketCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);
		
		// IPTCs
		lstDataT = CorbitServer.getCustomIPTCManager().getDataModels();
		elTmp = doc.createElement("customizedIPTCListData");
		elTmp.setAttribute("dataCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);

		// Customized XMPs
		lstDataT = CorbitServer.getCustomXMPManager().getDataModels();
		elTmp = doc.createElement("customXMPListData");
		elTmp.setAttribute("dataCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);

		// Default XMPs
		lstDataT = ((ServerXMPManager)FTUtil.getXMPManager()).xmpDefault();
		elTmp = doc.createElement("defaultXMPListData");
		elTmp.setAttribute("dataCount", "" + lstDataT.size());
		for(AVersionModel cmp : lstDataT) {
			elTmp.appendChild(doc.adoptNode(cmp.toXML()));
		}
		elRoot.appendChild(elTmp);
		
		// External Tools
        elTmp = doc.createElement("integrationToolList");
        for(IExternalTool cmp : CorbitServer.getExternalToolManager().getAllExternalTools()) {
            // A failing tool is logged by its ID and skipped, so one broken tool does not prevent
            // the rest of the setup from being sent; the exception itself is not logged.
            try {
                elTmp.appendChild(doc.adoptNode(cmp.getSetupXML()));
            } catch(Exception e) {
                LUtil.log(Level.SEVERE, "Could not adopt xml for external tool " + cmp.getExternalToolID());
            }
        }
        elRoot.appendChild(elTmp);
        
        // Plugins
        elTmp = doc.createElement("pluginListData");
        // The plugin element is added without children, so clients receive an empty list.
        elRoot.appendChild(elTmp);

		// The code is OK whatever was left out above; the response carries only the root element.
		getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), elRoot);
		doc = null;
		elRoot = null;
		elTmp = null;
	}
}
