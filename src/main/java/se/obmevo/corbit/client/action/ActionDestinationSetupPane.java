/*
 * Wraps a destination editor in a collapsible titled section and turns its current values into a
 * readable path. The constructor builds the inner DestinationPane once, sets a localized title and
 * starts collapsed. Most public methods hand the call on to that same inner pane, so the getters
 * and setters all work on one shared instance. The static getValueText joins root folder, routing
 * folder and file name into one path string, using the platform's separator only where a gap needs
 * one.
 */
package se.obmevo.corbit.client.action;

import javafx.scene.control.TitledPane;

import se.obmevo.DestinationModel;
import se.obmevo.util.OSUtil;
import se.obmevo.util.TextUtil;

/**
 * Pane with controls for setting up action destination.
 * 
 */

public class ActionDestinationSetupPane extends TitledPane {

	public ActionDestinationSetupPane() {
		super();
		
		// Setup GUI
		setContent(getPaneDestination());
		this.textProperty().set(TextUtil.get("destination"));
		// Starts collapsed, so the destination controls show only after the user expands the
		// section.
		this.setExpanded(false);
	}

	
	//----------------------------------------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------------------------------------

	public String getDefaultNameFromUI() {
		// The default name is the joined path of whatever destination the inner pane holds now.
		return ActionDestinationSetupPane.getValueText(getPaneDestination().getDestination());
	}
	
	
	public DestinationModel getDestinationFromUI() {
		return getPaneDestination().getDestination();
	}
	
	
	/**
	 * @return the mpnlDestination
	 */
	public DestinationPane getPaneDestination() {
		// Built on first use and kept, so the constructor and every delegating method share one
		// pane.
		if (mpnlDestination == null) {
			mpnlDestination = new DestinationPane(true, true, false, true, true, true);
			mpnlDestination.rootFolderTextProperty().set(TextUtil.get("rootFolder"));
			mpnlDestination.routingFolderTextProperty().set(TextUtil.get("routingFolder"));
			mpnlDestination.safetyLocalFolderTextProperty().set(TextUtil.get("safetyLocalFolder"));
			mpnlDestination.fileNameTextProperty().set(TextUtil.get("fileName"));
			mpnlDestination.overwriteTextProperty().set(TextUtil.get("overwrite"));
			mpnlDestination.keepFolderStructureTextProperty().set(TextUtil.get("keepFolderStructure"));
		}
		
		return mpnlDestination;
	}


	public static String getValueText(DestinationModel dest) {
		StringBuilder strValue = new StringBuilder();
		
		// Determine path separator to use: backward \ on windows, forward / otherwise.
		String strPathSeparator = OSUtil.isWindows() ? "\\" : "/";
		
		// Check root
		if (!dest.getRootFolder().isEmpty()) {
			strValue.append(dest.getRootFolder());
		}
		
		// Check routing
		if (!dest.getRoutingFolder().isEmpty()) {
			// A separator is added only when text already precedes and it does not already end in
			// either slash. For example, root "C:\data\" and routing "in" give "C:\data\in" with
			// no doubled separator, and an empty root with routing "in" gives just "in".
			if (strValue.length() > 0 && !strValue.toString().endsWith("/") && !strValue.toString().endsWith("\\")) {
				strValue.append(strPathSeparator);
			}
			
			strValue.append(dest.getRoutingFolder());
		}
		
		// Check file name
		if (!dest.getFileName().isEmpty()) {
			// Continuing the example on Windows, file name "a.txt" after "C:\data\in" gives
			// "C:\data\in\a.txt".
			if (strValue.length() > 0 && !strValue.toString().endsWith("/") && !strValue.toString().endsWith("\\")) {
				strValue.append(strPathSeparator);
			}
			
			strValue.append(dest.getFileName());
		}
		
		// If all three parts are empty the result is the empty string. The destination and its
		// three getters must be non-null, or the isEmpty checks throw.
		return strValue.toString();
	}
	
	
	public void setDestination(DestinationModel mod) {
		getPaneDestination().setDestination(mod);
	}
	
	
	public void setFileNameChangeAllowed(boolean fAllow, String strFileNameChangePrompt) {
		getPaneDestination().setFileNameChangeAllowed(fAllow, strFileNameChangePrompt);
	}


	/**
	 * Add/remove keep folder structure depending on flag.
	 * @param fShowKeepFolderStructure
	 */
	public ActionDestinationSetupPane setShowKeepFolderStructure(boolean fShowKeepFolderStructure) {
		getPaneDestination().setShowKeepFolderStructure(fShowKeepFolderStructure);
		// Returns this so several show settings can be chained.
		return this;
	}
	

	/**
	 * Add/remove destination root folder label and field depending on flag.
	 * @param fShowRootFolder - true to show root folder controls, false to not show it.
	 */
	public ActionDestinationSetupPane setShowRootFolder(boolean fShowRootFolder) {
		getPaneDestination().setShowRootFolder(fShowRootFolder);
		return this;
	}
	

	//----------------------------------------------------------------------------------------------------
	// Members
	//----------------------------------------------------------------------------------------------------

	// Controls
	private DestinationPane mpnlDestination;

}
