package se.obmevo.core.layout;

/**
 * A label of a layout: its text (property "text").
 */
public abstract class LayoutLabelModel extends ALayoutComponentModel {
	private static final long serialVersionUID = 1L;

	public String getText() {
		return getModelProperty("text", "");
	}

	public void setText(String strText) {
		setModelProperty("text", strText, false);
	}

	@Override
	public String getLayoutTypeID() {
		return "label";
	}
}
