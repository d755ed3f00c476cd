/*
 * Edits one XMPInsertModel in a grid holding an XMP property combo, an edit-option combo and a
 * macro-aware value field. The getters create each control lazily and register the pane's
 * invalidation listener on it once. dataModelChanged copies a model into the controls, and
 * updateToDataModel writes them back. saveToBackend forwards the model to the parent list's
 * saveEdit. The window title is bound to all three controls.
 */
package se.obmevo.corbit.client.xmp;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.XMPComboBox;
import se.obmevo.corbit.client.XMPEditOptionComboBox;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class EditXMPSetupPane extends ASetupPane<XMPInsertModel>
{
	
	private EditXMPListPane  mparent;
	private VBox mpnlContent;
	private GridPane mpnlMainInput;
	private XMPComboBox mcmbXMP;
	private Label mlblValue;
	private MacroTextField  mtfValue;
	private XMPEditOptionComboBox mcmbEditOption;
	
	public EditXMPSetupPane(EditXMPListPane parent)
	{
		mparent = parent;
		
		this.getStyleClass().addAll("xmp-setup");
		getChildren().add(this.getPaneContent());
		
		// The title recomputes when any of the three controls changes, for example "<option name>
		// <property name>: abc" with the value "abc". String.valueOf turns a null option name into
		// the text "null".
		windowTitleProperty().bind(Bindings.createStringBinding( ()->new StringBuilder(String.valueOf(CorbitClientUtil.getHumanName(getComboEditOption().getValue()))).append(" ").append( getComboXMP().getHumanValue()).append(": ").append(this.getTextFieldValue().getText()).toString(),
				
				getComboXMP().valueProperty(),
				 getTextFieldValue().textProperty(),
				 getComboEditOption().valueProperty()
				));
	}
	

	protected void clearImpl()
	{
		getTextFieldValue().clear();
		
	
		// Clearing the combo selections resets both combos along with the text.
		getComboXMP().getSelectionModel().clearSelection();
		getComboEditOption().getSelectionModel().clearSelection();
		
	}
	
	
	@Override
	protected void dataModelChanged(XMPInsertModel model)
	{
		getTextFieldValue().setText(model.getValue());
		// Namespace and property are passed together, because the combo's selection is defined by
		// the pair.
		getComboXMP().setNamespaceProperty(model.getXMPNamespace(), model.getXMPProperty());
		getComboEditOption().setValue(model.getEditOption());
	}
	
	
	
protected XMPEditOptionComboBox getComboEditOption()
{
	// The control and its listener are created only on first access, so later calls return the
	// same combo without adding another listener.
	if(mcmbEditOption == null)
	{
		mcmbEditOption = new XMPEditOptionComboBox();
		mcmbEditOption.valueProperty().addListener(this.getInvalidationListener());
	}
	
	return(mcmbEditOption);
}
	
	protected XMPComboBox getComboXMP()
	{
		if(mcmbXMP == null)
		{
			mcmbXMP = new XMPComboBox();
			mcmbXMP.valueProperty().addListener(this.getInvalidationListener());
		}
		
		return(mcmbXMP);
	}
	

	public Label getLabelValue()
	{
		if(mlblValue == null)
		{
			
			mlblValue = new Label(TextUtil.get("value"));
		}
		
		return(mlblValue);
	}

	protected VBox getPaneContent()
	{
		if(mpnlContent == null)
		{
			mpnlContent = new VBox();
			
			mpnlContent.getStyleClass().add("item-setup-root-view");
			mpnlContent.setMaxWidth(Double.MAX_VALUE);
			mpnlContent.setMaxHeight(Double.MAX_VALUE);
			
			mpnlContent.getChildren().add(getPaneMainInput());
		}
		
		return(mpnlContent);
	}

	@SuppressWarnings("unused")
	protected GridPane getPaneMainInput()
	{
		if(mpnlMainInput == null)
		{
			mpnlMainInput = new GridPane();
			mpnlMainInput.getStyleClass().add("input-grid");
			
			mpnlMainInput.setMaxWidth(Double.MAX_VALUE);
			mpnlMainInput.setMaxHeight(Double.MAX_VALUE);
			
		
			
			// Row 0 holds the XMP combo across two columns, row 1 holds the edit-option combo
			// across two columns, and row 2 holds the label in column 0 and the field in column 1.
			int iRow = 0;
			mpnlMainInput.add(getComboXMP(), 0, iRow++, 2, 1);
			
			

			mpnlMainInput.add(getComboEditOption(), 0, iRow++, 2, 1);
			
			mpnlMainInput.add(getLabelValue(), 0, iRow, 1, 1);
				mpnlMainInput.add(getTextFieldValue(), 1, iRow++, 1, 1);
			
		}
		
		return(mpnlMainInput);
	}
	
	protected MacroTextField getTextFieldValue()
	{
		if(mtfValue == null)
		{
			
			
			// The field is built with the full macro list from CorbitClientUtil and is about 35
			// columns wide.
			mtfValue  =new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfValue.textProperty().addListener(this.getInvalidationListener());
			mtfValue.setPrefColumnCount(35);
			
		
		}
		return(mtfValue);
	}
	
	
	
	
	
	
	@Override
	public void saveToBackend(XMPInsertModel mod)
	{
		
		// mparent is null only if the constructor received null. In that case the save is silently
		// dropped.
		if(mparent != null)
			mparent.saveEdit(mod);
		
	}

	@Override
	protected void sceneCreated()
	{
		super.sceneCreated();
	
	}
	
	
	
	@Override
	protected void updateToDataModel(XMPInsertModel model)
	{
		model.setValue(getTextFieldValue().getText());
	
		// Namespace and property come from the XMP combo's current selection.
		model.setXMPNamespace(getComboXMP().getSelectedNS());
		model.setXMPProperty(getComboXMP().getSelectedProperty());
		model.setEditOption(getComboEditOption().getValue());
	}

}
