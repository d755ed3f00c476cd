/*
 * Sub-pane holding a single macro-aware text area for extra ImageMagick parameters, placed inside
 * a styled VBox. importData copies the model's extra parameters into the area, exportData writes
 * the area's text back, and clearImpl empties it. Typing in the area is reported through the
 * inherited invalidation listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroTextArea;
import se.obmevo.util.TextUtil;

public class ImageMagickAdvancedPane extends AChangePane
{
//=========================================================================== Variable ===
    private VBox mpnlContent;
    private MacroTextArea mtaExtraParameters;
//=========================================================================== Constructor ===
    public ImageMagickAdvancedPane()
    {
        getChildren().add(getPaneContent());
    }
//=========================================================================== Public ===
//=========================================================================== Protected ===
    protected void clearImpl()
    {
        getTextAreaExtraParameters().clear();
    }

    /**
     * Writes the text exactly as typed, including empty text.
     */
    public void exportData(ActionImageMagickModel mod) {mod.setExtraParameters(getTextAreaExtraParameters().getText());}

    private VBox getPaneContent()
    {
        if(mpnlContent == null)
        {
            mpnlContent = new VBox();
            mpnlContent.getStyleClass().add("content");
            mpnlContent.getChildren().add(getTextAreaExtraParameters());
            // Vgrow with ALWAYS lets the text area take any spare height in the VBox.
            VBox.setVgrow(getTextAreaExtraParameters(), Priority.ALWAYS);
        }
        return mpnlContent;
    }

    private MacroTextArea getTextAreaExtraParameters()
    {
        if(mtaExtraParameters == null)
        {
            mtaExtraParameters = new MacroTextArea(CorbitClientUtil.getMacroListFull());
            mtaExtraParameters.textProperty().addListener(getInvalidationListener());
            // Thirty-five columns by ten rows is only the preferred size; the area can still grow
            // vertically through the Vgrow setting.
            mtaExtraParameters.setPrefColumnCount(35);
            mtaExtraParameters.setPrefRowCount(10);
            mtaExtraParameters.setPromptText(TextUtil.get("extraParameters"));
        }
        return mtaExtraParameters;
    }

    /**
     * A null model sets the area to empty text instead of failing.
     */
    public void importData(ActionImageMagickModel mod) {getTextAreaExtraParameters().setText(mod == null ? "" : mod.getExtraParameters());}

//=========================================================================== Private ===
}
