/*
 * Edits the default text and prompt text of a macro enabled folder field. The base constructor
 * calls layoutComponentChanged, which builds both inputs lazily and loads them from the model.
 * This constructor then places them in the content pane, and a text listener on each input writes
 * every edit back to the model.
 */
package se.obmevo.corbit.client.layout.setup;

import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.fx.BTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroBrowseFolderTextField;
import se.obmevo.util.TextUtil;

/**
 * Setup pane for a macro enabled folder field. Both the default text and the prompt text use single-line inputs
 * and are mirrored into the model.
 */
public class LayoutComponentMacroBrowseFolderTextFieldSetupPane extends ALayoutComponentSetupPane<LayoutTextFieldModel> {

    private BTextField mtfDefaultText;
    private BTextField mtfPromptText;

    public LayoutComponentMacroBrowseFolderTextFieldSetupPane(CorbitLayoutMacroBrowseFolderTextField comp) {
        super(comp);
        // The inputs already exist and are filled by the super() call, so these lines only set
        // their order: default text above prompt text.
        getPaneContent().getChildren().add(getInputDefaultText());
        getPaneContent().getChildren().add(getInputPromptText());
    }

    private BTextField getInputDefaultText() {
        if (mtfDefaultText == null) {
            mtfDefaultText = new BTextField();
            mtfDefaultText.setPromptText(TextUtil.get("prompt-defaultText"));
            // The listener is attached before the model value is loaded, so that first load fires
            // it and writes the same text back to the model.
            mtfDefaultText.textProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setText(newValue));
        }

        return mtfDefaultText;
    }

    private BTextField getInputPromptText() {
        if (mtfPromptText == null) {
            mtfPromptText = new BTextField();
            mtfPromptText.setPromptText(TextUtil.get("prompt-promptText"));
            mtfPromptText.textProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setPromptText(newValue));
        }

        return mtfPromptText;
    }


    /**
     * The constructor only takes a CorbitLayoutMacroBrowseFolderTextField, so this cast holds.
     */
    @Override
    public CorbitLayoutMacroBrowseFolderTextField getLayoutComponent() {
        return (CorbitLayoutMacroBrowseFolderTextField) super.getLayoutComponent();
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.MACRO_BROWSE_FOLDER_TEXT_FIELD.getID();
    }

    @Override
    protected void layoutComponentChanged() {
        super.layoutComponentChanged();
        // getLayoutModel asks the component each time, so this reloads the inputs from whatever
        // model the component holds now.
        getInputDefaultText().setText(getLayoutModel().getText());
        getInputPromptText().setText(getLayoutModel().getPromptText());
    }
}
