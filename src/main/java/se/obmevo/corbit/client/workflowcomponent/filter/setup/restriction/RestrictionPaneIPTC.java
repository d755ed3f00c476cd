/*
 * Edits a restriction on an IPTC field. A field chooser, a string comparison and a macro-enabled
 * value sit in one grid row, and the value column stretches. Each control is built lazily by its
 * getter and wired to the shared invalidation listener. saveRestrictionModel stores the field and
 * the comparison ID as attributes and the value as child element text. setRestrictionModelImpl
 * reads them back through FTCommonUtil.parseRestrictionIPTCSetup.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Map;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.StringCompare;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.IPTCComboBox;
import se.obmevo.corbit.client.StringCompareComboBox;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneIPTC extends FilterRestrictionSetup {

	private IPTCComboBox mcmbIPTCField;
	private StringCompareComboBox mcmbCompare;
	private MacroTextField mtfValue;

	public RestrictionPaneIPTC() {

		this.getPaneContent().add(this.getComboIPTCField(), 0, 0);
		this.getPaneContent().add(this.getComboCompare(), 1, 0);
		this.getPaneContent().add(this.getInputValue(), 2, 0);

		GridPane.setFillWidth(this.getInputValue(), true);
		GridPane.setHgrow(this.getInputValue(), Priority.ALWAYS);

	}

	/**
	 * {@inheritDoc}
	 */
	protected void clearImpl() {
		// Clearing leaves no field selected, while the comparison is reset to EQUALS.
		this.getComboIPTCField().getSelectionModel().clearSelection();
		this.getComboCompare().setValue(StringCompare.EQUALS);
		this.getInputValue().setText("");
	}

	protected StringCompareComboBox getComboCompare() {
		if (this.mcmbCompare == null) {
			this.mcmbCompare = new StringCompareComboBox();
			this.mcmbCompare.valueProperty().addListener(this.getInvalidationListener());
		}
		return this.mcmbCompare;
	}

	protected IPTCComboBox getComboIPTCField() {
		if (this.mcmbIPTCField == null) {
			this.mcmbIPTCField = new IPTCComboBox();
			this.mcmbIPTCField.valueProperty().addListener(this.getInvalidationListener());
		}
		return this.mcmbIPTCField;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHumanName() {
		return TextUtil.get("restrictionIPTC");
	}

	protected MacroTextField getInputValue() {
		if (this.mtfValue == null) {
			this.mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
			this.mtfValue.setMaxWidth(Double.MAX_VALUE);
			this.mtfValue.textProperty().addListener(this.getInvalidationListener());
		}
		return this.mtfValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "iptc";
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveRestrictionModel(FilterRestrictionModel mod) throws IOException {
		Document doc = StringUtil.getEmptyDocument("data");
		Element elTmp = null;

		doc.getDocumentElement().setAttribute("iptc",
				"" + this.getComboIPTCField().getSelectedField());
		doc.getDocumentElement().setAttribute("compare",
				this.getComboCompare().getValue().getID());

		// The value goes into a child element's text rather than into an attribute.
		elTmp = doc.createElement("value");
		elTmp.appendChild(doc.createTextNode(this.getInputValue().getText()));
		doc.getDocumentElement().appendChild(elTmp);

		mod.setValue(doc.getDocumentElement());
		doc = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRestrictionModelImpl(FilterRestrictionModel mod)
			throws XPathExpressionException, IllegalArgumentException, IOException {
		// The keys read here mirror what saveRestrictionModel writes: iptc, compare and value.
		Map<String, String> map = FTCommonUtil.parseRestrictionIPTCSetup(mod);
		// A missing or non-numeric "iptc" entry makes Integer.parseInt throw
		// NumberFormatException, which is an IllegalArgumentException and so fits the declared
		// throws clause.
		this.getComboIPTCField().setField(Integer.parseInt(map.get("iptc")));
		this.getComboCompare().setValue(StringCompare.parse(map.get("compare")));
		this.getInputValue().setText(map.get("value"));
	}
}
