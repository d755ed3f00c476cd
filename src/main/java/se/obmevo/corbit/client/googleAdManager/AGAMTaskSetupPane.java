/*
 * A base setup pane that edits the line item ID of an ActionGAMModel, stored as task XML.
 * dataModelChanged parses the model's GAM task XML into a GAMTaskGeneralModel and shows its line
 * item ID. updateToDataModel builds a fresh task and lets updateTask copy the fields into it, then
 * writes its XML back. Subclasses add controls to the lazily built grid in updateContentImpl and
 * can override createTask and updateTask to carry extra fields.
 */
package se.obmevo.corbit.client.googleAdManager;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMTaskGeneralModel;
import se.obmevo.corbit.common.wcomponent.action.ActionGAMModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public abstract class AGAMTaskSetupPane extends
		ACorbitTransferableSetupPane<ActionGAMModel> 
{

	private GridPane mpnlContent;
	private Label mlblLineItemID;
	private MacroTextField mtfLineItemID;
	/**
	 * The bridge property is transient and created lazily by serverBridgeProperty.
	 */
	private transient ObjectProperty<GAMServerBridge> mpropBridge;
	
	public AGAMTaskSetupPane() 
	{
		getStyleClass().add("gam-task-setup-container");
		// updateContentImpl runs from this call, before any subclass field initializers, so
		// subclass controls must be created lazily through getters.
		getChildren().add(getPaneContent());
	}
	
        protected void clearImpl(){
            // Clearing only empties the line item ID field; subclasses with more fields must clear
            // those too.
            getTextFieldLineItemID().clear();
            
        }
        
	protected GAMTaskGeneralModel createTask(){
                return new GAMTaskGeneralModel();      
	}

	@Override
	public void dataModelChanged(ActionGAMModel mod) {
		super.dataModelChanged(mod);
                        GAMTaskGeneralModel task = createTask();
                        // The XML is parsed into a throwaway task just to read its line item ID
                        // into the text field.
                        task.setXML(mod.getGAMTaskSetup());
                        getTextFieldLineItemID().setText(task.getLineItemID());
                        task = null;
	}

	protected GAMServerBridge getBridge()
	{
		// The result is null when there is no original model or it has no GAM server; otherwise
		// the server's lazily created bridge is returned.
		return (getOriginalDataModel() != null && getOriginalDataModel().GAMServerProperty() != null) ? ((ClientGAMServerModel) getOriginalDataModel().GAMServerProperty()).getBridge() : null ;
	}
	protected Label getLabelLineItemID() {
		if (mlblLineItemID == null) {
			mlblLineItemID = new Label(TextUtil.get("GAMLineItemID"));
		}
		return mlblLineItemID;
	}
	
	protected GridPane getPaneContent() {
		if (mpnlContent == null) {
			mpnlContent = new GridPane();
			mpnlContent.setHgap(8);
			mpnlContent.setVgap(8);
			mpnlContent.getStyleClass().add("content");
			updateContent(mpnlContent);
		}

		return mpnlContent;
	}

	protected MacroTextField getTextFieldLineItemID() {
		if (mtfLineItemID == null) {
			mtfLineItemID = new MacroTextField(CorbitClientUtil.getMacroListFull());
			// Each text edit fires the pane's invalidation listener, so typing marks the pane as
			// changed.
			mtfLineItemID.textProperty().addListener(getInvalidationListener());
		}
		return mtfLineItemID;
	}

	@Override
	public void saveToBackend(ActionGAMModel mod) {
	}

	public ObjectProperty<GAMServerBridge> serverBridgeProperty() {
		if (mpropBridge == null) {
			mpropBridge   = new SimpleObjectProperty<GAMServerBridge>(this, "Bridge");
		}
		return mpropBridge;
	}
	@Override
	public void setDataModel(ActionGAMModel dataOriginal,ActionGAMModel dataEditing) 
	{
		super.setDataModel(dataOriginal, dataEditing);
	}

	protected void updateContent(GridPane pnl) {
		int iRow = 0;
		updateContentImpl(pnl, iRow);
	}

	protected abstract void updateContentImpl(GridPane pnl, int iRow);

   protected void updateTask(GAMTaskGeneralModel task)
   {
       // Overrides should call this method so the line item ID is still written into the task.
       task.setLineItemID(getTextFieldLineItemID().getText());
   }

	@Override
	public void updateToDataModel(ActionGAMModel mod) {
		GAMTaskGeneralModel task = createTask();
                updateTask(task);
                // If toXML throws, the exception is printed and the model keeps its old GAM task
                // setup.
                try {
                    mod.setGAMTaskSetup(task.toXML());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                task = null;
	}

}
