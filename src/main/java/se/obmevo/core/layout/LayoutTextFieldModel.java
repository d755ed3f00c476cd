package se.obmevo.core.layout;

/**
 * A text field of a layout: its text and prompt (properties "text", "promptText").
 */
public abstract class LayoutTextFieldModel extends ALayoutComponentModel {
	private static final long serialVersionUID = 1L;

	public String getText() {
		return getModelProperty("text", "");
	}

	public void setText(String strText) {
		setModelProperty("text", strText, false);
	}

	public String getPromptText() {
		return getModelProperty("promptText", "");
	}

	public void setPromptText(String strText) {
		setModelProperty("promptText", strText, false);
	}

	@Override
	public String getLayoutTypeID() {
		return "textfield";
	}
}
