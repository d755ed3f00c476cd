/*
 * A StackPane overlay with the "drop-cover" style class. It holds a single label that shows the
 * localized drag-and-drop transfer drop message.
 */
package se.obmevo.corbit.client;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import se.obmevo.util.TextUtil;

public class CorbitTransferImportCover extends StackPane {
	
	private Label mlbl;
	
	public CorbitTransferImportCover () {
		
		super();
		getStyleClass().add("drop-cover");
		getChildren().add(getLabel());
	}
	
	/**
	 * The label is created on first call. Later calls return the same instance.
	 */
	private Label getLabel () {
		
		if (mlbl == null) {
			
			mlbl = new Label();
			mlbl.getStyleClass().add("drop-label");
			mlbl.setText(TextUtil.get("dndTransferDropMessage"));
		}
		return mlbl;
	}
}
