/*
 * Extends the count restriction pane with a switch for counting invisible items, placed in column
 * 2 of the first row. Saving writes value, countInvisible and compare as attributes of a "data"
 * element and clears the model's invert flag. Loading folds any stored invert flag into the
 * comparison, so a setup saves back in an equivalent form.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneFolderSize extends ARestrictionPaneCount {

	private BToggleSwitch mswitchCountInvisible;

	public RestrictionPaneFolderSize() {
		this.getPaneContent().add(this.getSwitchCountInvisible(), 2, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionFolderSize");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "folderSize";
	}

	protected BToggleSwitch getSwitchCountInvisible() {
		if (this.mswitchCountInvisible == null) {
			this.mswitchCountInvisible = new BToggleSwitch();
			this.mswitchCountInvisible.setText(TextUtil.get("countInvisibleItems"));
			this.mswitchCountInvisible.selectedProperty().addListener(
					this.getInvalidationListener());
		}
		return this.mswitchCountInvisible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveRestrictionModel(FilterRestrictionModel mod) throws IOException {
		Document doc = StringUtil.getEmptyDocument("data");
		doc.getDocumentElement().setAttribute("value",
				"" + this.getInputValue().getText());
		doc
				.getDocumentElement().setAttribute("countInvisible",
						this.getSwitchCountInvisible().isSelected()
								? "true"
								: "false");
		doc.getDocumentElement().setAttribute("compare",
				this.getComboCompare().getValue().getValue());
		mod.setValue(doc.getDocumentElement());
		// Invert is never stored as true here, because setRestrictionModelImpl has already turned
		// an inverted model into the inverted comparison.
		mod.setInvert(false);
		doc = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRestrictionModelImpl(FilterRestrictionModel mod)
			throws XPathExpressionException, IllegalArgumentException {
		Map<String, String> mapSetup = null;

		try {
			mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);
			// An inverted model loads as the inverted comparison with no flag. For example, a
			// stored compare C with invert true shows as C.invert(), and the next save writes
			// C.invert() with invert false.
			this.getComboCompare().setValue(mod.isInvert()
					? NumberCompare.parse(mapSetup.get("compare")).invert()
					: NumberCompare.parse(mapSetup.get("compare")));
			this.getSwitchCountInvisible()
					.setSelected("true".equals(mapSetup.get("countInvisible")));
			this.getInputValue().setText(mapSetup.get("value"));
		} catch (IOException eIO) {
			// A read failure reaches the caller as an IllegalArgumentException, which matches the
			// declared exceptions.
			throw new IllegalArgumentException(eIO);
		}
		mapSetup = null;
	}

}
