package se.obmevo.core.layout;

/**
 * A toggle switch of a layout: its text and state (properties "text", "selected").
 */
public abstract class LayoutToggleSwitchModel extends ALayoutComponentModel {
	private static final long serialVersionUID = 1L;

	public String getText() {
		return getModelProperty("text", "");
	}

	public void setText(String strText) {
		setModelProperty("text", strText, false);
	}

	public boolean isSelected() {
		return Boolean.parseBoolean(getModelProperty("selected", "false"));
	}

	public void setSelected(boolean fSelected) {
		setModelProperty("selected", String.valueOf(fSelected), false);
	}

	@Override
	public String getLayoutTypeID() {
		return "toggleswitch";
	}
}
