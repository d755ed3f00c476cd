/*
 * Binds a four-row wrapping TextArea to the model both ways: typing writes the text to the model,
 * and updateNodeFromModel copies text, prompt and edit state back.
 */
package se.obmevo.fx.layout.component;

import javafx.scene.control.TextArea;

import se.obmevo.core.layout.LayoutTextAreaModel;

/**
 * A text area showing its model's text and prompt; typing sets the model's text.
 */
public abstract class LayoutTextArea extends ALayoutComponent<LayoutTextAreaModel> {
	private TextArea mta;

	public LayoutTextArea(LayoutTextAreaModel mod) {
		super(mod);
	}

	@Override
	public TextArea getNode() {
		if (mta == null) {
			mta = new TextArea();
			mta.setPrefRowCount(4);
			mta.setWrapText(true);
			mta.textProperty().addListener((o, oldV, newV) -> {
				if (getLayoutModel() != null)
					getLayoutModel().setText(newV);
			});
		}
		return mta;
	}

	@Override
	protected void updateNodeFromModel() {
		super.updateNodeFromModel();
		if (getLayoutModel() == null)
			return;
		// Set only when it differs, so a model update caused by typing doesn't replace the text
		// being edited.
		if (!getLayoutModel().getText().equals(getNode().getText()))
			getNode().setText(getLayoutModel().getText());
		getNode().setPromptText(getLayoutModel().getPromptText());
		// In edit state the area ignores the mouse, and clicks go past it.
		getNode().setMouseTransparent(getLayoutModel().isEditState());
	}
}
