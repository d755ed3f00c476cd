/*
 * Wraps an ActionSourcePane in a collapsible titled section with localized labels for both
 * options. The inner pane is built once, with both options shown, and all the getters and setters
 * go through it. getValueText sums up the chosen source as a single line of text.
 */
package se.obmevo.corbit.client.action;

import javafx.scene.control.TitledPane;

import se.obmevo.corbit.common.WorkflowActionSourceModel;
import se.obmevo.util.TextUtil;

/**
 * Pane with controls for setting up action source.
 * 
 */

public class ActionSourceSetupPane extends TitledPane {

	public ActionSourceSetupPane() {
		super();
		
		// Setup GUI
		setContent(getPaneSource());
		this.textProperty().set(TextUtil.get("source"));
		this.setExpanded(false);
	}

	
	//----------------------------------------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------------------------------------

	/**
	 * @return the mpnlSource
	 */
	protected ActionSourcePane getPaneSource() {
		if (mpnlSource == null) {
			// With both options shown, the inner pane starts on EXTERNAL_FILE.
			mpnlSource = new ActionSourcePane(true, true);
			mpnlSource.defaultTextProperty().set(TextUtil.get("default"));
			mpnlSource.externalFileTextProperty().set(TextUtil.get("externalFile"));
		}
		
		return mpnlSource;
	}


	public WorkflowActionSourceModel getSource() {
		return getPaneSource().getSource();
	}
	
	
	/**
	 * Get textual representation of source settings from UI
	 * @return
	 */
	protected String getValueText() {
		String strValue = "";
		
		// A null source type would make this enum switch throw a NullPointerException.
		switch (getPaneSource().getSourceType()) {
		case DEFAULT:
			strValue = TextUtil.get("default");
			break;
			
		case EXTERNAL_FILE:
			// Produces the localized label, then ": ", then the path, for example "<label>:
			// C:\in\a.xml".
			strValue = new StringBuilder(TextUtil.get("externalFile")).append(": ").append(getPaneSource().getExternalFilePath()).toString();
			break;

		default:
			// Any other type leaves the result as the empty string.
			break;
		}
		
		return strValue;
	}


	public void setSource(WorkflowActionSourceModel mod) {
		getPaneSource().setSource(mod);
	}
	
	
	//----------------------------------------------------------------------------------------------------
	// Members
	//----------------------------------------------------------------------------------------------------

	// Controls
	private ActionSourcePane mpnlSource;

}
