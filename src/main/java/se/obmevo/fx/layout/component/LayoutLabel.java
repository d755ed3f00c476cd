/*
 * Shows the model's text in a wrapping Label made on first use. The text is set after the base
 * class's own update, and is left as it is when there is no model.
 */
package se.obmevo.fx.layout.component;

import javafx.scene.control.Label;

import se.obmevo.core.layout.LayoutLabelModel;

/**
 * A label showing its model's text.
 */
public abstract class LayoutLabel extends ALayoutComponent<LayoutLabelModel> {
	private Label mlbl;

	public LayoutLabel(LayoutLabelModel mod) {
		super(mod);
	}

	@Override
	public Label getNode() {
		if (mlbl == null) {
			mlbl = new Label();
			mlbl.setWrapText(true);
		}
		return mlbl;
	}

	@Override
	protected void updateNodeFromModel() {
		super.updateNodeFromModel();
		if (getLayoutModel() != null)
			getNode().setText(getLayoutModel().getText());
	}
}
