/*
 * Builds a titled pane that lists the general layout components. Its content is a vertical box,
 * created once on first access, holding a grid item and a label item. The title comes from a
 * localized text key.
 */
package se.obmevo.corbit.client.layout.toolbox.general;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import se.obmevo.util.TextUtil;

/**
 * Implements the toolbox with general layout components
 */
public class WorkflowGeneralToolbox extends TitledPane {

	private VBox mpnlList;

	/**
	 * Constructor
	 */
	public WorkflowGeneralToolbox() {
		super();
		this.setContent(this.getPaneList());
		this.setText(TextUtil.get("generalLayoutComponents"));
	}

	/** Returns the pane with graphical elements */
	private VBox getPaneList() {
		if (this.mpnlList == null) {
			this.mpnlList = new VBox();
			this.mpnlList.getChildren().add(new GeneralLayoutComponentGrid());
			this.mpnlList.getChildren().add(new GeneralLayoutComponentLabel());
		}
		return this.mpnlList;
	}

}
