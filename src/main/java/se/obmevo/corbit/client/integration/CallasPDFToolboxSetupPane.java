/*
 * Builds the setup form for a PDF toolbox tool as a three-row grid: the inherited executable
 * field, then profile-folder and temp-folder browse fields. Text typed into either folder field is
 * written straight into the current tool and queued for saving, but only while the base class's
 * invalidation listener is enabled. In the other direction, one lazily made tool listener copies
 * the tool's profile path and temp folder into the fields whenever the tool reports a setup
 * change. toolSet moves that listener from the old tool to the new one and fills the fields from
 * the new tool at once.
 */
package se.obmevo.corbit.client.integration;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.external.ExternalToolListener;
import se.obmevo.external.IExternalTool;
import se.obmevo.external.pdftoolbox.CallasPDFToolbox;
import se.obmevo.fx.control.BrowseTextField;
import se.obmevo.util.TextUtil;

public class CallasPDFToolboxSetupPane extends AExternalToolSetupPane<CallasPDFToolbox>
{
    /**
     * A single listener instance is kept so that toolSet can remove the exact object it earlier
     * added to the previous tool.
     */
    private ExternalToolListener mlistenerProfilePath;
    private BrowseTextField mtfSetupProfileFolder;
    private BrowseTextField mtfSetupTempFolder;
    
    @Override
    protected void clearImpl()
    {
        // Base fields are cleared first, then the two folder fields this subclass adds.
        super.clearImpl();
        
        getTextFieldSetupProfileFolder().clear();
        getTextFieldSetupTempFolder().clear();
    }
    
    @Override
    protected Pane createPaneSetup()
    {
        // Labels go in column 0 and their fields in column 1, with 8-pixel gaps both ways.
        GridPane pnl = new GridPane();
        
        pnl.setVgap(8.0);
        pnl.setHgap(8.0);
        
        Label lblSetupExecutable = new Label(TextUtil.get("integrationSetupExecutable"));
        Label lblSetupProfile = new Label(TextUtil.get("integrationSetupPDFToolboxProfileFolder"));
        Label lblSetupTemp = new Label(TextUtil.get("integrationSetupTempFolder"));
        
        pnl.add(lblSetupExecutable, 0, 0);
        // The executable field is inherited from the base class; only the two folder fields are
        // built here.
        pnl.add(getTextFieldSetupExecutable(), 1, 0);
        pnl.add(lblSetupProfile, 0, 1);
        pnl.add(getTextFieldSetupProfileFolder(), 1, 1);
        pnl.add(lblSetupTemp, 0, 2);
        pnl.add(getTextFieldSetupTempFolder(), 1, 2);
        
        return pnl;
    }
    
    protected ExternalToolListener getListenerExternalTool()
    {
        if (mlistenerProfilePath == null)
        {
            mlistenerProfilePath = new ExternalToolListener()
            {
                
                public void externalToolStatusChanged(IExternalTool arg0)
                {
                    //nothing to do here
                }
                
                public void externalToolSetupChanged(IExternalTool arg0)
                {
                    // A null path from the tool is shown as empty text. Setting the text fires the
                    // field listeners below, which write back to the tool only if the invalidation
                    // listener is enabled at that moment.
                    getTextFieldSetupProfileFolder().setText(getTool().getUserProfilePath() == null ? "" : getTool().getUserProfilePath());
                    getTextFieldSetupTempFolder().setText(getTool().getTempFolder() == null ? "" : getTool().getTempFolder());
                }
                
                public void externalToolVersionChanged(IExternalTool arg0)
                {
                    //nothing to do here
                }
            };
        }
        return mlistenerProfilePath;
    }
    
    protected BrowseTextField getTextFieldSetupProfileFolder()
    {
        if (mtfSetupProfileFolder == null)
        {
            mtfSetupProfileFolder = new BrowseTextField(TextUtil.get("browseIntegrationPDFToolboxProfileFolder"));
            // The tooltip repeats the prompt text so the hint stays visible once the field holds a
            // value.
            mtfSetupProfileFolder.setFileSelector(false);
            mtfSetupProfileFolder.setPrefColumnCount(45);
            mtfSetupProfileFolder.setPromptText(TextUtil.get("prompt-integrationSetupPDFToolboxProfileFolder"));
            mtfSetupProfileFolder.setTooltip(new Tooltip(mtfSetupProfileFolder.getPromptText()));
            // Each new text is stored unchanged as the tool's profile path, so clearing the field
            // stores an empty string, not null. Changes made while the invalidation listener is
            // disabled touch neither the tool nor the save queue.
            mtfSetupProfileFolder.textProperty().addListener((observable, oldV, newV) ->
            {
                if (getInvalidationListener().isEnabled())
                {
                    getTool().setUserProfilePath(newV);
                    CorbitClientUtil.addForSave(getTool());
                }
            });
        }
        return mtfSetupProfileFolder;
    }
    
    protected BrowseTextField getTextFieldSetupTempFolder()
    {
        if (mtfSetupTempFolder == null)
        {
            mtfSetupTempFolder = new BrowseTextField(TextUtil.get("browseIntegrationTempFolder"));
            mtfSetupTempFolder.setFileSelector(false);
            mtfSetupTempFolder.setPrefColumnCount(45);
            mtfSetupTempFolder.setPromptText(TextUtil.get("prompt-integrationSetupTempFolder"));
            mtfSetupTempFolder.setTooltip(new Tooltip(mtfSetupTempFolder.getPromptText()));
            // Same rule as the profile field, but for the tool's temp folder.
            mtfSetupTempFolder.textProperty().addListener((observable, oldV, newV) ->
            {
                if (getInvalidationListener().isEnabled())
                {
                    getTool().setTempFolder(newV);
                    CorbitClientUtil.addForSave(getTool());
                }
            });
        }
        return mtfSetupTempFolder;
    }
    
    @Override
    protected void toolSet(CallasPDFToolbox oldTool, CallasPDFToolbox tool)
    {
        // Detaching first stops setup events from the old tool from overwriting the fields once
        // the new tool is in place.
        if (oldTool != null)
            oldTool.removeExternalToolListener(getListenerExternalTool());
        super.toolSet(oldTool, tool);
        if (tool != null)
        {
            tool.addExternalToolListener(getListenerExternalTool());
            // Calling the handler directly fills the fields from the new tool now, not at its next
            // setup event. When tool is null, only the detach and the base call run.
            getListenerExternalTool().externalToolSetupChanged(tool);
        }
    }
}
