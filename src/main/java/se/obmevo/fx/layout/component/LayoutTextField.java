/*
 * Binds a text field to the model both ways; the field is made on first use by createTextField,
 * which subclasses may override. Typing writes the text to the model, and updateNodeFromModel
 * copies text, prompt and edit state back.
 */
package se.obmevo.fx.layout.component;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.core.layout.LayoutTextFieldModel;

/**
 * A text field showing its model's text and prompt; typing sets the model's text.
 */
public abstract class LayoutTextField extends ALayoutComponent<LayoutTextFieldModel> {
	private CustomTextField mtf;

	public LayoutTextField(LayoutTextFieldModel mod) {
		super(mod);
	}

	protected CustomTextField createTextField() {
		return new CustomTextField();
	}

	@Override
	public CustomTextField getNode() {
		if (mtf == null) {
			mtf = createTextField();
			mtf.textProperty().addListener((o, oldV, newV) -> {
				if (getLayoutModel() != null)
					getLayoutModel().setText(newV);
			});
		}
		return mtf;
	}

	@Override
	protected void updateNodeFromModel() {
		super.updateNodeFromModel();
		if (getLayoutModel() == null)
			return;
		// Compared first, so echoing a typed change back from the model leaves the field's text
		// untouched.
		if (!getLayoutModel().getText().equals(getNode().getText()))
			getNode().setText(getLayoutModel().getText());
		getNode().setPromptText(getLayoutModel().getPromptText());
		// Mouse-transparent in edit state, so mouse events reach what lies behind the field.
		getNode().setMouseTransparent(getLayoutModel().isEditState());
	}
}
