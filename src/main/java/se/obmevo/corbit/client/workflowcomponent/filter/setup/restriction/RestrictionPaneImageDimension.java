/*
 * Edits a filter restriction on image width and height, each as a comparison operator and a value
 * that may contain macros. saveRestrictionModel writes both pairs as attributes of a "data"
 * element and stores that element in the model. setRestrictionModelImpl reads them back through
 * FTCommonUtil. Index 0 of both arrays is width and index 1 is height.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.NumberCompare;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.NumberCompareComboBox;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * RestrictionPaneImageDimension1
 */
public class RestrictionPaneImageDimension extends FilterRestrictionSetup {

	private final NumberCompareComboBox[] mrgcmbCompare = new NumberCompareComboBox[2];
	private final MacroTextField[] mrgtfValue = new MacroTextField[2];

	public RestrictionPaneImageDimension() {
		String[] rgstrLabel = { TextUtil.get("width"), TextUtil.get("height") };
		// Each row offers four operators, starts at EQUALS and reports edits to the invalidation
		// listener.
		for (int i = 0; i < 2; i++) {
			mrgcmbCompare[i] = new NumberCompareComboBox(Arrays.asList(NumberCompare.EQUALS, NumberCompare.NOT_EQUALS, NumberCompare.LESS_THAN, NumberCompare.MORE_THAN));
			mrgcmbCompare[i].setValue(NumberCompare.EQUALS);
			mrgcmbCompare[i].valueProperty().addListener(getInvalidationListener());
			mrgtfValue[i] = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mrgtfValue[i].setMaxWidth(Double.MAX_VALUE);
			mrgtfValue[i].textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mrgtfValue[i], Priority.ALWAYS);
			getPaneContent().addRow(i, new Label(rgstrLabel[i]), mrgcmbCompare[i], mrgtfValue[i]);
		}
	}

	@Override
	protected void clearImpl() {
		// Clearing returns both rows to EQUALS with no value, the same state the constructor
		// builds.
		for (int i = 0; i < 2; i++) {
			mrgcmbCompare[i].setValue(NumberCompare.EQUALS);
			mrgtfValue[i].setText("");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionImageDimensions");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "imageDimensions";
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveRestrictionModel(FilterRestrictionModel mod) throws IOException {
		Document doc = StringUtil.getEmptyDocument("data");
		// Attributes pair up as valueW/compareW for width and valueH/compareH for height; the
		// value text is stored as typed.
		doc.getDocumentElement().setAttribute("valueW", mrgtfValue[0].getText());
		doc.getDocumentElement().setAttribute("compareW", mrgcmbCompare[0].getValue().getValue());
		doc.getDocumentElement().setAttribute("valueH", mrgtfValue[1].getText());
		doc.getDocumentElement().setAttribute("compareH", mrgcmbCompare[1].getValue().getValue());
		mod.setValue(doc.getDocumentElement());
		// Any negation lives in the saved operators.
		mod.setInvert(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRestrictionModelImpl(FilterRestrictionModel mod) throws XPathExpressionException, IllegalArgumentException, IOException {
		Map<String, String> mapSetup = FTCommonUtil.parseRestrictionImageDimensionSetup(mod);
		String[][] rgstrKey = { { "valueW", "compareW" }, { "valueH", "compareH" } };
		for (int i = 0; i < 2; i++) {
			// A model whose invert flag is set is shown with each stored operator inverted. The
			// next save then writes those inverted operators with the flag false, so the filter
			// keeps its meaning.
			NumberCompare compare = NumberCompare.parse(mapSetup.get(rgstrKey[i][1]));
			mrgcmbCompare[i].setValue(mod.isInvert() ? compare.invert() : compare);
			mrgtfValue[i].setText(mapSetup.get(rgstrKey[i][0]));
		}
	}
}
