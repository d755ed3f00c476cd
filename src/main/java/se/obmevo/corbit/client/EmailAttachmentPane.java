/*
 * Edits the attachments of an email action: a toggle to attach the current file, an optional
 * rename for that file, and a dynamic list of extra file rows. setModel fills the controls from an
 * ActionEmailModel, pausing the invalidation listener around the toggle and the rename field.
 * saveToModel copies the controls back and turns each row into an EmailAttachmentModel. Edits to
 * the rename field, the toggle or the list fire the shared invalidation listener inherited from
 * AChangePane. The controls are created lazily by their getters and placed in a grid the first
 * time getGrid runs.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.EmailAttachmentModel;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class EmailAttachmentPane extends AChangePane
{
    private GridPane mpnlGrid;
    private Label mlblAttachCurrentFile, mlblCurrentFileNameChange;
    private BToggleSwitch mchbAttachCurrentFile;
    private MacroTextField mtfCurrentFileNameChange;
    private EmailAttachmentRowList mlistAttachment;
    
    public EmailAttachmentPane()
    {
        getChildren().add(getGrid());
    }

    @Override
    protected void clearImpl()
    {
        getInputCurrentFileNameChange().clear();
        getToggleAttachCurrentFile().setSelected(false);
        getListAttachment().getItems().clear();
    }

    public int getAttachmentCount()
    {
        // The current file counts as one attachment when the toggle is on, plus one for each row;
        // for example, toggle on with two rows gives 3.
        return (getToggleAttachCurrentFile().isSelected() ? 1 : 0) + getListAttachment().getItems().size();
    }
    
    public final GridPane getGrid()
    {
        if (mpnlGrid == null)
        {
            mpnlGrid = new GridPane();
            mpnlGrid.setMaxWidth(Double.MAX_VALUE);
            mpnlGrid.setPadding(new Insets(21, 21, 21, 21));
            mpnlGrid.setHgap(13);
            mpnlGrid.setVgap(8);
            
            // Row 0 holds the label, toggle, rename label and rename field in columns 0 to 3; row
            // 1 holds the attachment list spanning all four columns.
            int iRow = 0;

            mpnlGrid.add(getLabelAttachCurrentFile(), 0, iRow);
            mpnlGrid.add(getToggleAttachCurrentFile(), 1, iRow);
            mpnlGrid.add(getLabelCurrentFileNameChange(), 2, iRow);
            mpnlGrid.add(getInputCurrentFileNameChange(), 3, iRow++);
            
            mpnlGrid.add(getListAttachment(), 0, iRow++, 4, 1);
        }
        return mpnlGrid;
    }

    private MacroTextField getInputCurrentFileNameChange()
    {
        if (mtfCurrentFileNameChange == null)
        {
            // The field is given the full macro list from CorbitClientUtil, so the rename pattern
            // can use macros.
            mtfCurrentFileNameChange = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfCurrentFileNameChange.textProperty().addListener(getInvalidationListener());
            GridPane.setHgrow(mtfCurrentFileNameChange, Priority.ALWAYS);
            mtfCurrentFileNameChange.setMaxWidth(Double.MAX_VALUE);
        }
        return mtfCurrentFileNameChange;
    }
    
    private Label getLabelAttachCurrentFile()
    {
        if (mlblAttachCurrentFile == null)
        {
            mlblAttachCurrentFile = new Label();
            mlblAttachCurrentFile.setText(TextUtil.get("attachCurrentFile"));
        }
        return mlblAttachCurrentFile;
    }

    private Label getLabelCurrentFileNameChange()
    {
        if (mlblCurrentFileNameChange == null)
        {
            mlblCurrentFileNameChange = new Label();
            mlblCurrentFileNameChange.setText(TextUtil.get("fileNameChange"));
        }
        return mlblCurrentFileNameChange;
    }
    
    private EmailAttachmentRowList getListAttachment()
    {
        if (mlistAttachment == null)
        {
            mlistAttachment = new EmailAttachmentRowList();
            // Changes to the list are watched through its latestChangeTimeProperty rather than
            // through its items.
            mlistAttachment.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mlistAttachment;
    }
    
    private BToggleSwitch getToggleAttachCurrentFile()
    {
        if (mchbAttachCurrentFile == null)
        {
            mchbAttachCurrentFile = new BToggleSwitch();
            mchbAttachCurrentFile.selectedProperty().addListener(getInvalidationListener());
            // Keeps the switch at its natural width and aligned left instead of stretched across
            // its column.
            GridPane.setFillWidth(mchbAttachCurrentFile, false);
            GridPane.setHalignment(mchbAttachCurrentFile, HPos.LEFT);
        }
        return mchbAttachCurrentFile;
    }
    
    public boolean isAttachCurrentFile()
    {
        return getToggleAttachCurrentFile().isSelected();
    }
    
    public void saveToModel(ActionEmailModel data)
    {
        if (data != null)
        {
            data.setAttachCurrentFile(getToggleAttachCurrentFile().isSelected());
            // The rename is saved only while the toggle is on; otherwise an empty string is
            // stored, so a name typed before the toggle was switched off is dropped.
            data.setCurrentFileNameChange(getToggleAttachCurrentFile().isSelected() ? getInputCurrentFileNameChange().getText() : "");
            List<EmailAttachmentModel> lstAtt = new ArrayList<EmailAttachmentModel>();
            EmailAttachmentModel att = null;
            // Each row becomes a new model holding its path and rename text exactly as typed; rows
            // with an empty path are saved too.
            for (EmailAttachmentRow row: getListAttachment().getItems())
            {
                att = new EmailAttachmentModel();
                att.setPath(row.getPath());
                att.setRename(row.getNameChange());
                lstAtt.add(att);
            }
            // Stored under the key "attachmentList"; setModel reads the list back through
            // getAttachments().
            data.setList("attachmentList", lstAtt);
            att = null;
            lstAtt = null;
        }
    }
    
    public void setAttachCurrentFile(boolean f)
    {
        // Turning the listener off around the programmatic change keeps a model load from counting
        // as a user edit. It is turned back on right after.
        getInvalidationListener().setEnabled(false);
        getToggleAttachCurrentFile().setSelected(f);
        getInvalidationListener().setEnabled(true);
    }

    public void setCurrentFileNameChange(String str)
    {
        getInvalidationListener().setEnabled(false);
        getInputCurrentFileNameChange().setText(str == null ? "" : str);
        getInvalidationListener().setEnabled(true);
    }
    
    public void setModel(ActionEmailModel data)
    {
        setAttachCurrentFile(data == null ? false : data.getAttachCurrentFile());
        // The rename is loaded only when the model says to attach the current file; a null model
        // clears both the toggle and the field.
        setCurrentFileNameChange(data == null || !data.getAttachCurrentFile() ? "" : data.getCurrentFileNameChange());

        // Clearing first means repeated setModel calls replace the rows instead of appending to
        // them. A null model leaves the list empty.
        getListAttachment().getItems().clear();
        if (data != null)
        {
            for (EmailAttachmentModel att: data.getAttachments())
            {
                getListAttachment().getItems().add(new EmailAttachmentRow(att));
            }
        }
    }
}
