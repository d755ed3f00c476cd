/*
 * Editing pane for a toggle switch layout component, with a switch for the model's initial
 * selected state and a text field for its text. The switch is wrapped in its own HBox row, and
 * that row is what goes into the pane, while the switch itself is read and written directly. Edits
 * reach the model through change listeners. layoutComponentChanged copies the selected state and
 * the text from the model back into the inputs whenever the edited component changes.
 */
package se.obmevo.corbit.client.layout.setup;

import javafx.scene.layout.HBox;

import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.fx.BTextField;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.layout.component.LayoutToggleSwitch;
import se.obmevo.util.TextUtil;

public class LayoutComponentToggleSwitchSetupPane extends ALayoutComponentSetupPane<LayoutToggleSwitchModel> {

    private HBox mpnlDefaultSelected;
    private BToggleSwitch mtoggleDefaultSelected;
    private BTextField mtfDefaultText;

    public LayoutComponentToggleSwitchSetupPane(LayoutToggleSwitch comp) {
        super(comp);
        getPaneContent().getChildren().add(getInputDefaultSelectedContainer());
        getPaneContent().getChildren().add(getInputDefaultText());
    }

    /**
     * The selectedProperty listener passes the new Boolean to setSelected, so each flip of the
     * switch updates the model at once. The switch is built only once.
     */
    private BToggleSwitch getInputDefaultSelected() {
        if (mtoggleDefaultSelected == null) {
            mtoggleDefaultSelected = new BToggleSwitch();
            mtoggleDefaultSelected.setText(TextUtil.get("defaultSelectionState"));
            mtoggleDefaultSelected.selectedProperty().addListener((observable, oldValue, newValue) -> {
                getLayoutModel().setSelected(newValue);
            });
        }
        return mtoggleDefaultSelected;
    }

    /**
     * Building the container calls getInputDefaultSelected, so the switch is created together with
     * its row. Later calls return the same instance.
     */
    private HBox getInputDefaultSelectedContainer() {
        if (mpnlDefaultSelected == null) {
            mpnlDefaultSelected = new HBox();
            mpnlDefaultSelected.getChildren().add(getInputDefaultSelected());
        }
        return mpnlDefaultSelected;
    }


    private BTextField getInputDefaultText() {
        if (mtfDefaultText == null) {
            mtfDefaultText = new BTextField();
            mtfDefaultText.setPromptText(TextUtil.get("prompt-defaultText"));
            mtfDefaultText.textProperty().addListener((observable, oldValue, newValue) -> {
                getLayoutModel().setText(newValue);
            });
        }
        return mtfDefaultText;
    }

    @Override
    public LayoutToggleSwitch getLayoutComponent() {
        return (LayoutToggleSwitch) super.getLayoutComponent();
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.TOGGLE_SWITCH.getID();
    }

    @Override
    protected void layoutComponentChanged() {
        super.layoutComponentChanged();
        // The switch is refilled first, then the text. Each setter fires its listener when the
        // value differs and writes that value back to the model.
        getInputDefaultSelected().setSelected(getLayoutModel().isSelected());
        getInputDefaultText().setText(getLayoutModel().getText());
    }
}
