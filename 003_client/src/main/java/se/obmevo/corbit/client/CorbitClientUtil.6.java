package se.obmevo.corbit.client;
import java.io.IOException;
import java.util.logging.Level;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import se.obmevo.corbit.client.login.LoginProgressPane;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class CorbitClientUtil {

	private static BooleanProperty mpropReadOnly;

	/**
	 * Counts the server before change(); if change() throws, the server stays counted but is not
	 * registered. A setXML failure is logged with the element's XML and the server is not counted.
	 * Catching Throwable keeps one bad element from stopping its siblings.
	 */
	private static void loadPortfolioServerElement(Element elXML) {
		PortfolioServerModel cmp = null;
		try {
			cmp = new ClientPortfolioServerModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedPortfolioServer();
			getPortfolioServerManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load Portfolio Server from XML");
			try {
				// If formatting the XML itself fails, only the two stack traces are printed and
				// nothing goes to LogUtil.
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE,
						"Could not load Portfolio Server from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Same load, count and register pattern as portfolio servers: counted before change(), and a
	 * setXML failure means it is not counted.
	 */
	private static void loadSMTPElement(Element elXML) {
		SMTPModel cmp = null;
		try {
			cmp = new SMTPModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedSMTP();
			getSMTPManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load SMTP from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE, "Could not load SMTP from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Builds a workflow component from its XML and counts it under its category. The component is
	 * counted even when it cannot be built: if createWComponent returns null or throws, the
	 * category is read from the classID text. Nothing here ever propagates; siblings keep loading.
	 */
	private static void loadWComponentElement(Element elXML) {
		AWComponentModel cmp = null;
		String strClassID = null;
		try {
			cmp = getWComponentManager().createWComponent(elXML);
			if (cmp != null) {
				LoginProgressPane.addLoadedComponent(cmp.getCategory());
				getWComponentManager().change(cmp);
			} else {
				// still count the component, using the category found in its classID
				try {
					strClassID = StringUtil.formatXML(elXML);
					// Takes the text between the '>' after "classID"> and the next '<'. For
					// example, ...name="classID">a.filter.B<... gives "a.filter.B", which is
					// counted as FILTER.
					int iIndex = strClassID.indexOf("\"classID\">");
					iIndex = strClassID.indexOf(">", iIndex);
					strClassID = strClassID.substring(iIndex + 1, strClassID.indexOf("<", iIndex));
					// Checked in the order action, filter, source, and the first match wins. A
					// class ID with none of these is not counted at all, and any parsing error is
					// swallowed.
					if (strClassID.indexOf(".action") != -1) {
						LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.ACTION);
					} else if (strClassID.indexOf(".filter") != -1) {
						LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.FILTER);
					} else if (strClassID.indexOf(".source") != -1) {
						LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.SOURCE);
					}
				} catch (Exception e) {
				}
			}
		} catch (Throwable e) {
			// Same category fallback as the null case, so a component that throws during creation
			// still advances its category count before the error is logged.
			try {
				strClassID = StringUtil.formatXML(elXML);
				int iIndex = strClassID.indexOf("\"classID\">");
				iIndex = strClassID.indexOf(">", iIndex);
				strClassID = strClassID.substring(iIndex + 1, strClassID.indexOf("<", iIndex));
				if (strClassID.indexOf(".action") != -1) {
					LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.ACTION);
				} else if (strClassID.indexOf(".filter") != -1) {
					LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.FILTER);
				} else if (strClassID.indexOf(".source") != -1) {
					LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.SOURCE);
				}
			} catch (Exception e1) {
			}
			System.err.println("Could not load workflow component from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE,
						"Could not load workflow component from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Same load, count and register pattern as portfolio servers, for system buckets.
	 */
	private static void loadSystemBucketElement(Element elXML) {
		BucketModel cmp = null;
		try {
			cmp = new BucketModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedSystemBucket();
			getSystemBucketManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load system bucket from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE,
						"Could not load system bucket from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the system setup once and registers component class IDs. It then seeds every total
	 * count on the progress pane before parseSystemSetup loads the elements, so each progress bar
	 * has its total before any loaded counts arrive.
	 */
	private static void loadSystemSetup() throws TransformerException, IOException {
		NodeList lst = null;
		String strClassID = null;
		LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.LOAD_SYSTEM_SETUP, 0.0f,
				TextUtil.get("loadingSystemSetup"));
		CorbitServerResponse response = ServerBridge.getCommonInstance().doGetSystemSetup();
		try {
			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//workflowComponentClassList/workflowComponentClass", null, XPathConstants.NODESET);
		} catch (XPathExpressionException | IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		// A failed or empty XPath query leaves lst null or empty. The loop then never runs, which
		// also keeps the division by iM below from seeing zero.
		int iM = lst == null ? 0 : lst.getLength();
		for (int i = 0; i < iM; i++) {
			// Fraction done before item i. For example, i = 3 of iM = 12 gives 0.25. The final 1.0
			// is set after all totals are read.
			LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.LOAD_SYSTEM_SETUP, i * 1.0f / iM,
					TextUtil.get("loadingSystemSetup") + " " + strClassID);
			try {
				strClassID = (String) StringUtil.getXPathResult((Element) lst.item(i), ".", null, XPathConstants.STRING);
				getWComponentManager().registerClassID(strClassID);
			} catch (Throwable e) {
				System.err.println("Could not load workflow component class");
				// If formatting the failed element throws here, the TransformerException leaves
				// this method, so the remaining class IDs are not registered and parseSystemSetup
				// is not reached.
				System.err.println(StringUtil.formatXML(lst.item(i)));
				e.printStackTrace();
				LogUtil.log(Level.SEVERE, "Could not load workflow component class<br /><i>" + StringUtil.formatXML(lst.item(i)) + "</i>",
						e);
			}
		}
		// prepare progress pane
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//wComponentListData/@sourceCount", null, XPathConstants.STRING));
			LoginProgressPane.sourceTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//wComponentListData/@filterCount", null, XPathConstants.STRING));
			LoginProgressPane.filterTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//wComponentListData/@actionCount", null, XPathConstants.STRING));
			LoginProgressPane.actionTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//workflowListData/@workflowCount", null, XPathConstants.STRING));
			LoginProgressPane.stationTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//cargoServerListData/@cargoServerCount", null, XPathConstants.STRING));
			LoginProgressPane.cargoServerTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//GAMServerListData/@GAMServerCount", null, XPathConstants.STRING));
			LoginProgressPane.GAMServerTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//smtpListData/@smtpCount", null, XPathConstants.STRING));
			LoginProgressPane.smtpTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//portfolioServerListData/@portfolioServerCount", null, XPathConstants.STRING));
			LoginProgressPane.portfolioServerTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//systemBucketListData/@systemBucketCount", null, XPathConstants.STRING));
			LoginProgressPane.systemBucketTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//customizedIPTCListData/@dataCount", null, XPathConstants.STRING));
			LoginProgressPane.customizedIPTCTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//customXMPListData/@dataCount", null, XPathConstants.STRING));
			LoginProgressPane.customizedXMPTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//userListData/@dataCount", null, XPathConstants.STRING));
			LoginProgressPane.userTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.LOAD_SYSTEM_SETUP, 1.0f,
				TextUtil.get("loadingSystemSetup"));

		// Must run after the totals above so that addLoaded* calls count against known totals.
		parseSystemSetup(response);
	}

	/**
	 * Same load, count and register pattern as portfolio servers, for users.
	 */
	private static void loadUserElement(Element elXML) {
		CorbitUserModel cmp = null;
		try {
			cmp = new CorbitUserModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedUser();
			getUserManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load user from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE, "Could not load user from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * The file name fills the single argument of the dialogTextDnDSuccess text.
	 */
	public static void notifySuccessfulImport(String strFileName) {
		AlertUtil
				.notification(TextUtil.get("dialogTitleSuccessfulImport"),
						TextUtil.get("dialogTextDnDSuccess", new String[] { strFileName }))
				.showInformation();
	}

	/**
	 * Loads each section of the setup response in a fixed order. One XPath or cast failure in the
	 * outer try abandons every later section, including workflows.
	 */
	private static void parseSystemSetup(CorbitServerResponse response) {
		NodeList lst = null;
		WorkflowSetupModel workflowSetup = null;
		LiveWorkflowModel liveWorkflow = null;
		try {

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//cargoServerListData/*", null,
					XPathConstants.NODESET);
			int iM = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM; i++) {
				loadCargoServerElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//GAMServerListData/*", null,
					XPathConstants.NODESET);
			int iM1 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM1; i++) {
				loadGAMServerElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//smtpListData/*", null,
					XPathConstants.NODESET);
			int iM2 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM2; i++) {
				loadSMTPElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//portfolioServerListData/*", null,
					XPathConstants.NODESET);
			int iM3 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM3; i++) {
				loadPortfolioServerElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//systemBucketListData/*", null,
					XPathConstants.NODESET);
			int iM4 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM4; i++) {
				loadSystemBucketElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//customizedIPTCListData/*", null,
					XPathConstants.NODESET);
			int iM5 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM5; i++) {
				loadCustomizedIPTCElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//customXMPListData/*", null,
					XPathConstants.NODESET);
			int iM6 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM6; i++) {
				loadCustomXMPElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//defaultXMPListData/*", null,
					XPathConstants.NODESET);
			int iM7 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM7; i++) {
				loadDefaultXMPElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//integrationToolList/*", null,
					XPathConstants.NODESET);
			int iM8 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM8; i++) {
				loadExternalTool((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//userListData/*", null,
					XPathConstants.NODESET);
			int iM9 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM9; i++) {
				loadUserElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//wComponentListData/*", null,
					XPathConstants.NODESET);
			int iM10 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM10; i++) {
				loadWComponentElement((Element) lst.item(i));
			}
			// Queued on the FX thread. When it runs, every loaded count except stations jumps to
			// its total, so those bars show complete even when some elements failed or were never
			// counted.
			Platform.runLater(() -> {
				LoginProgressPane.cargoServerLoadedCountProperty().set(LoginProgressPane.cargoServerTotalCountProperty().get());
				LoginProgressPane.GAMServerLoadedCountProperty().set(LoginProgressPane.GAMServerTotalCountProperty().get());
				LoginProgressPane.customizedIPTCLoadedCountProperty()
						.set(LoginProgressPane.customizedIPTCTotalCountProperty().get());
				LoginProgressPane.customizedXMPLoadedCountProperty().set(LoginProgressPane.customizedXMPTotalCountProperty().get());
				LoginProgressPane.smtpLoadedCountProperty().set(LoginProgressPane.smtpTotalCountProperty().get());
				LoginProgressPane.portfolioServerLoadedCountProperty()
						.set(LoginProgressPane.portfolioServerTotalCountProperty().get());
				LoginProgressPane.sourceLoadedCountProperty().set(LoginProgressPane.sourceTotalCountProperty().get());
				LoginProgressPane.actionLoadedCountProperty().set(LoginProgressPane.actionTotalCountProperty().get());
				LoginProgressPane.filterLoadedCountProperty().set(LoginProgressPane.filterTotalCountProperty().get());
				LoginProgressPane.systemBucketLoadedCountProperty().set(LoginProgressPane.systemBucketTotalCountProperty().get());
				LoginProgressPane.userLoadedCountProperty().set(LoginProgressPane.userTotalCountProperty().get());
			});

			// Workflows are loaded after the queued snap above; their counts advance one by one
			// through addLoadedStation.
			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//workflowListData/workflowData", null,
					XPathConstants.NODESET);
			int iM11 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM11; i++) {
				workflowSetup = new WorkflowSetupModel();
				try {
					if (LUtil.formatXML(lst.item(i)).indexOf("GAM Sample Station Transfer") > 0) {
						int i1 = 0;
					}
					// The model is the first child element of each workflowData.
					workflowSetup.setXML((Element) StringUtil.getXPathResult((Element) lst.item(i), "./*[1]", null, XPathConstants.NODE));
					getWorkflowSetupManager().change(workflowSetup);
				} catch (Exception e) {
				}
				// Counted outside the try, so a workflow whose XML fails to load still advances
				// the station count.
				LoginProgressPane.addLoadedStation();
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//liveWorkflowListData/liveWorkflowData",
					null, XPathConstants.NODESET);
			int iM12 = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iM12; i++) {
				liveWorkflow = new ClientLiveWorkflowModel();
				try {
					liveWorkflow.setXML((Element) StringUtil.getXPathResult((Element) lst.item(i), "./*[1]", null, XPathConstants.NODE));
					getLiveWorkflowManager().change(liveWorkflow);
				} catch (Exception e) {
				}
				// Live workflows also add to the station count, with failures counted the same
				// way.
				LoginProgressPane.addLoadedStation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		lst = null;
		workflowSetup = null;
		liveWorkflow = null;
	}

	/**
	 * Returns "" for null. Workflows are prefixed with the localized "workflow" label, buckets use
	 * their key rather than a name, and everything else uses getName().
	 */
	public static String prettyPrint(IPropertyModel data) {
		StringBuilder str = new StringBuilder();
		if (data != null) {
			if (data instanceof WorkflowSetupModel) {
				str.append(TextUtil.get("workflow"));
				str.append(": ");
				str.append(data.getName());
				str.append("");
			} else if (data instanceof BucketModel) {
				str.append(((BucketModel) data).getKey());
			} else {
				str.append(data.getName());
			}
		}
		return str.toString();
	}

	/**
	 * Created on first call and starting as true, so the client is read-only until something sets
	 * it false. Later calls return the same instance.
	 */
	public static BooleanProperty readOnlyProperty() {
		if (mpropReadOnly == null) {
			mpropReadOnly = new SimpleBooleanProperty();
			mpropReadOnly.set(true);
		}
		;
		return mpropReadOnly;
	}

}
