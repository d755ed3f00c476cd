package se.obmevo.corbit.common.portfolio;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the common part (ID and name) of a Portfolio object from its JSON, and writes it as the
 * root of a small XML element.
 */
public class PortfolioPropertyUtil {

	public static APortfolioModel parseFromJSON(APortfolioModel model, JSONObject json) {
		model.setID(json.optString("id", ""));
		if (json.has("name"))
			model.setName(json.optString("name", ""));
		return model;
	}

	public static Element toSmallXML(APortfolioModel model, String strTag) throws IOException {
		Document doc;

		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		Element elRoot = doc.createElement(strTag);

		doc.appendChild(elRoot);
		elRoot.setAttribute("id", model.getID());
		return elRoot;
	}
}
