/*
 * Edits a restriction on an image's colorspace, with a colorspace combo and the inherited invert
 * toggle in one grid row. Saving writes the chosen colorspace's value as the valueID attribute of
 * a "data" element. Loading parses that attribute back into the combo with Colorspace.parse.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.Colorspace;
import se.obmevo.corbit.client.ColorspaceComboBox;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneImageColorspace extends FilterRestrictionSetup {

	private ColorspaceComboBox mcmbColorspace;

	public RestrictionPaneImageColorspace() {

		this.getPaneContent().add(this.getComboColorspace(), 0, 0);
		this.getPaneContent().add(this.getToggleInvert(), 1, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void clearImpl() {
		// Clearing leaves no colorspace selected; this method does not change the invert toggle.
		this.getComboColorspace().getSelectionModel().clearSelection();
	}

	protected ColorspaceComboBox getComboColorspace() {
		if (this.mcmbColorspace == null) {
			this.mcmbColorspace = new ColorspaceComboBox();
			// Each change of selection fires the shared invalidation listener, which marks the
			// setup as edited.
			this.mcmbColorspace.valueProperty().addListener(this.getInvalidationListener());
		}
		return this.mcmbColorspace;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHumanName() {
		return TextUtil.get("restrictionImageColorspace");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "colorspace";
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveRestrictionModel(FilterRestrictionModel mod) throws IOException {
		Document doc = StringUtil.getEmptyDocument("data");
		// The key written here, valueID, is the one setRestrictionModelImpl reads back from the
		// parsed setup map.
		doc.getDocumentElement().setAttribute("valueID",
				this.getComboColorspace().getValue().getValue());
		mod.setValue(doc.getDocumentElement());
		doc = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRestrictionModelImpl(FilterRestrictionModel mod)
			throws XPathExpressionException, IllegalArgumentException {
		Map<String, String> mapSetup = null;

		// If the setup cannot be read, the IOException ends the load and is passed to the caller
		// as an IllegalArgumentException.
		try {
			mapSetup = FTCommonUtil.parseRestrictionColorSpaceSetup(mod);
			// Colorspace.parse turns the stored valueID text back into a Colorspace for the combo.
			this.getComboColorspace().setValue(Colorspace.parse(mapSetup.get("valueID")));
		} catch (IOException eIO) {
			throw new IllegalArgumentException(eIO);
		}
		mapSetup = null;
	}

}
