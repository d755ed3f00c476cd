/*
 * Builds a filter restriction pane that tests one XMP property. One selector picks the namespace
 * and property, a second picks the string comparison, a macro text field holds the value and a
 * switch sets case sensitivity. Each control reports edits through the base class's invalidation
 * listener. Saving stores the five settings as attributes of a "data" element, and loading reads
 * them back through a shared parser under the same attribute names.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Map;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.StringCompare;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.StringCompareComboBox;
import se.obmevo.corbit.client.XMPComboBox;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Restriction on one XMP property: property selector, string comparison, macro-enabled value and
 * case sensitivity.
 */
public class RestrictionPaneXMP extends FilterRestrictionSetup {

	private XMPComboBox mcmbXMP;
	private StringCompareComboBox mcmbCompare;
	private MacroTextField mtfValue;
	private BToggleSwitch mtoggleCaseSensitive;

	public RestrictionPaneXMP() {
		mcmbXMP = new XMPComboBox();
		mcmbXMP.valueProperty().addListener(this.getInvalidationListener());
		mcmbCompare = new StringCompareComboBox();
		mcmbCompare.valueProperty().addListener(this.getInvalidationListener());
		mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
		mtfValue.setMaxWidth(Double.MAX_VALUE);
		mtfValue.textProperty().addListener(this.getInvalidationListener());
		mtoggleCaseSensitive = new BToggleSwitch();
		mtoggleCaseSensitive.setText(TextUtil.get("caseSensitive"));
		mtoggleCaseSensitive.selectedProperty().addListener(this.getInvalidationListener());

		// Row 0 holds the property selector, operator and value side by side, and the case switch
		// sits on row 1 under the value field. The value field is the only control set to grow
		// with the width.
		this.getPaneContent().add(mcmbXMP, 0, 0);
		this.getPaneContent().add(mcmbCompare, 1, 0);
		this.getPaneContent().add(mtfValue, 2, 0);
		this.getPaneContent().add(mtoggleCaseSensitive, 2, 1);
		GridPane.setFillWidth(mtfValue, true);
		GridPane.setHgrow(mtfValue, Priority.ALWAYS);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void clearImpl() {
		// Leaves no property selected, but resets the comparison to equality and the switch to
		// off.
		mcmbXMP.getSelectionModel().clearSelection();
		mcmbCompare.setValue(StringCompare.EQUALS);
		mtfValue.setText("");
		mtoggleCaseSensitive.setSelected(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHumanName() {
		return TextUtil.get("restrictionXMP");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "XMP";
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveRestrictionModel(FilterRestrictionModel mod) throws IOException {
		Document doc = StringUtil.getEmptyDocument("data");
		// The selector yields namespace and property separately; loading passes both back together
		// to setNamespaceProperty.
		doc.getDocumentElement().setAttribute("ns", mcmbXMP.getSelectedNS());
		doc.getDocumentElement().setAttribute("property", mcmbXMP.getSelectedProperty());
		// The comparison is stored by its ID, which StringCompare.parse turns back into a value on
		// load.
		doc.getDocumentElement().setAttribute("compare", mcmbCompare.getValue().getID());
		doc.getDocumentElement().setAttribute("caseSensitive", mtoggleCaseSensitive.isSelected() ? "true" : "false");
		doc.getDocumentElement().setAttribute("value", mtfValue.getText());
		mod.setValue(doc.getDocumentElement());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRestrictionModelImpl(FilterRestrictionModel mod)
			throws XPathExpressionException, IllegalArgumentException, IOException {
		Map<String, String> map = FTCommonUtil.parseRestrictionXMPSetup(mod);
		mcmbXMP.setNamespaceProperty(map.get("ns"), map.get("property"));
		mcmbCompare.setValue(StringCompare.parse(map.get("compare")));
		// Anything other than exactly "true", including a missing attribute, leaves the switch
		// off.
		mtoggleCaseSensitive.setSelected("true".equals(map.get("caseSensitive")));
		mtfValue.setText(map.get("value"));
	}
}
