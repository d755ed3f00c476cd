/*
 * Editing pane for a label layout component, with one text field that edits the label model's
 * text. The field is added to the pane content the base class provides. Each edit goes straight
 * into the model, and when the edited component changes, the field is refilled from the model's
 * text.
 */
package se.obmevo.corbit.client.layout.setup;

import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.LayoutLabelModel;
import se.obmevo.fx.BTextField;
import se.obmevo.fx.layout.component.LayoutLabel;
import se.obmevo.util.TextUtil;

public class LayoutComponentLabelSetupPane extends ALayoutComponentSetupPane<LayoutLabelModel> {

    private BTextField mtfDefaultText;

    public LayoutComponentLabelSetupPane(LayoutLabel comp) {
        super(comp);
        getPaneContent().getChildren().add(getInputDefaultText());
    }

    /**
     * Built on the first call and reused afterwards, so the constructor and layoutComponentChanged
     * share one field whichever runs first. The listener calls getLayoutModel() on every change,
     * so edits land in the model that is current at that moment.
     */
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
    public LayoutLabel getLayoutComponent() {
        return (LayoutLabel) super.getLayoutComponent();
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.LABEL.getID();
    }

    @Override
    protected void layoutComponentChanged() {
        super.layoutComponentChanged();
        getInputDefaultText().setText(getLayoutModel().getText());
    }
}
