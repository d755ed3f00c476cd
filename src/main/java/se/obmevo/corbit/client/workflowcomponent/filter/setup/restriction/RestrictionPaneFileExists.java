/*
 * Configures a file-exists restriction on the shared macro-text pane and supplies a
 * MacroBrowseTextField as its value field.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import javafx.scene.control.TextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.util.TextUtil;

public class RestrictionPaneFileExists extends ARestrictionPaneMacroText {

	private MacroBrowseTextField mtfValue;

	public RestrictionPaneFileExists() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionFileExists");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "fileExists";
	}

	/**
	 * Builds the MacroBrowseTextField once, on the first call, with the full macro list, unlimited
	 * width and the shared invalidation listener; later calls return the same instance.
	 */
	protected TextField getTextFieldValue() {
		if (this.mtfValue == null) {
			this.mtfValue = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
			this.mtfValue.setMaxWidth(Double.MAX_VALUE);
			this.mtfValue.textProperty().addListener(this.getInvalidationListener());
		}
		return this.mtfValue;
	}
}
