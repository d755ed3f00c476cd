/*
 * Binds a ToggleSwitch to the model both ways: switching writes the selected state to the model,
 * and updateNodeFromModel copies text, state and edit state back.
 */
package se.obmevo.fx.layout.component;

import org.controlsfx.control.ToggleSwitch;

import se.obmevo.core.layout.LayoutToggleSwitchModel;

/**
 * A toggle switch showing its model's text and state; switching sets the model's state.
 */
public abstract class LayoutToggleSwitch extends ALayoutComponent<LayoutToggleSwitchModel> {
	private ToggleSwitch mtoggle;

	public LayoutToggleSwitch(LayoutToggleSwitchModel mod) {
		super(mod);
	}

	@Override
	public ToggleSwitch getNode() {
		if (mtoggle == null) {
			mtoggle = new ToggleSwitch();
			mtoggle.selectedProperty().addListener((o, oldV, newV) -> {
				if (getLayoutModel() != null)
					getLayoutModel().setSelected(newV);
			});
		}
		return mtoggle;
	}

	@Override
	protected void updateNodeFromModel() {
		super.updateNodeFromModel();
		if (getLayoutModel() == null)
			return;
		getNode().setText(getLayoutModel().getText());
		// A change here fires the switch's listener, which writes the same value back to the
		// model.
		getNode().setSelected(getLayoutModel().isSelected());
		// In edit state the switch ignores mouse clicks.
		getNode().setMouseTransparent(getLayoutModel().isEditState());
	}
}
