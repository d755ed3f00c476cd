/*
 * One attachment line: a browse field for the file path, a "file name change" label and a rename
 * field, laid out left to right in the row's content pane. Both fields accept macros and report
 * edits through the row's invalidation listener. getPath and getNameChange return the raw text of
 * these fields.
 */
package se.obmevo.corbit.client;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.EmailAttachmentModel;
import se.obmevo.fx.ARow;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class EmailAttachmentRow extends ARow
{
    private MacroBrowseTextField mtfPath;
    private MacroTextField mtfFileNameChange;
    private Label mlblFileNameChange;
    
    public EmailAttachmentRow()
    {
        getPaneContent().getChildren().add(getInputPath());
        getPaneContent().getChildren().add(getLabelNameChange());
        getPaneContent().getChildren().add(getInputNameChange());
    }
    
    public EmailAttachmentRow(EmailAttachmentModel att)
    {
        // this() creates and adds the controls first, so the setters below have fields to fill.
        this();
        // The listener is paused while the fields are filled from a model, so a load does not
        // register as an edit. A null model leaves an empty row.
        getInvalidationListener().setEnabled(false);
        if (att != null)
        {
            getInputPath().setText(att.getPath());
            getInputNameChange().setText(att.getRename());
        }
        getInvalidationListener().setEnabled(true);
    }
    
    @Override
    protected void clearImpl()
    {
        getInputPath().clear();
        getInputNameChange().clear();
    }

    private MacroTextField getInputNameChange()
    {
        if (mtfFileNameChange == null)
        {
            mtfFileNameChange = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfFileNameChange.textProperty().addListener(getInvalidationListener());
            // Both fields grow with Priority.ALWAYS, so extra width is shared between them, while
            // the label keeps only its 13 px left margin.
            HBox.setHgrow(mtfFileNameChange, Priority.ALWAYS);
            mtfFileNameChange.setMaxWidth(Double.MAX_VALUE);
        }
        return mtfFileNameChange;
    }
    
    private MacroBrowseTextField getInputPath()
    {
        if (mtfPath == null)
        {
            mtfPath = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
            mtfPath.textProperty().addListener(getInvalidationListener());
            HBox.setHgrow(mtfPath, Priority.ALWAYS);
            mtfPath.setMaxWidth(Double.MAX_VALUE);
        }
        return mtfPath;
    }
    
    private Label getLabelNameChange()
    {
        if (mlblFileNameChange == null)
        {
            mlblFileNameChange = new Label();
            mlblFileNameChange.setText(TextUtil.get("fileNameChange"));
            HBox.setMargin(mlblFileNameChange, new Insets(0, 0, 0, 13));
        }
        return mlblFileNameChange;
    }
    
    public String getNameChange()
    {
        return getInputNameChange().getText();
    }
    
    public String getPath()
    {
        return getInputPath().getText();
    }

}
