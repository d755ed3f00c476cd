/*
 * Editing pane for a text area layout component, with a multi-line input for the model's default
 * text and a single-line input for its prompt text. Both are added in that order to the base
 * pane's content. Each input pushes every edit into the current model through a change listener.
 * layoutComponentChanged pulls both values back from the model when the edited component changes,
 * so the two directions mirror each other.
 */
package se.obmevo.corbit.client.layout.setup;

import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.fx.BTextArea;
import se.obmevo.fx.BTextField;
import se.obmevo.fx.layout.component.LayoutTextArea;
import se.obmevo.util.TextUtil;

public class LayoutComponentTextAreaSetupPane extends ALayoutComponentSetupPane<LayoutTextAreaModel> {

    private BTextArea mtaDefaultText;
    private BTextField mtfPromptText;

    public LayoutComponentTextAreaSetupPane(LayoutTextArea comp) {
        super(comp);
        getPaneContent().getChildren().add(getInputDefaultText());
        getPaneContent().getChildren().add(getInputPromptText());

    }

    /**
     * Created lazily and cached in the field. The listener looks up getLayoutModel() on each
     * change instead of capturing a model, so later edits follow the component set at that time.
     */
    private BTextArea getInputDefaultText() {
        if (mtaDefaultText == null) {
            mtaDefaultText = new BTextArea();
            mtaDefaultText.setPromptText(TextUtil.get("prompt-defaultText"));
            mtaDefaultText.textProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setText(newValue));
        }

        return mtaDefaultText;
    }

    private BTextField getInputPromptText() {
        if (mtfPromptText == null) {
            mtfPromptText = new BTextField();
            mtfPromptText.setPromptText(TextUtil.get("prompt-promptText"));
            mtfPromptText.textProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setPromptText(newValue));
        }

        return mtfPromptText;
    }


    @Override
    public LayoutTextArea getLayoutComponent() {
        return (LayoutTextArea) super.getLayoutComponent();
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.TEXT_AREA.getID();
    }

    @Override
    protected void layoutComponentChanged() {
        super.layoutComponentChanged();
        // Setting an input's text fires its listener whenever the value differs, which writes the
        // same value back to the model. The model ends up unchanged, but its setters still run.
        getInputDefaultText().setText(getLayoutModel().getText());
        getInputPromptText().setText(getLayoutModel().getPromptText());
    }
}
