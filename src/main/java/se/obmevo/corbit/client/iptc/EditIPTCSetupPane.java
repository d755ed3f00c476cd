/*
 * Form for one IPTC insert model with three inputs: an IPTC field combo box, an edit option combo
 * box, and a macro-aware value field, laid out in a grid inside a VBox. dataModelChanged fills the
 * controls from a model, updateToDataModel writes them back, and saveToBackend hands the model to
 * the owning list. Each control is created lazily by its getter and registers the base class's
 * invalidation listener. The window title is bound to all three controls.
 */
package se.obmevo.corbit.client.iptc;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.IPTCComboBox;
import se.obmevo.corbit.client.IPTCEditOptionComboBox;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class EditIPTCSetupPane extends ASetupPane<IPTCInsertModel>
{
	/**
	 * May be null; in that case saveToBackend does nothing.
	 */
	private EditIPTCListPane mparent;
	private VBox mpnlContent;
	private GridPane mpnlMainInput;
	private IPTCComboBox mcmbIPTCField;
	private Label mlblValue;
	private MacroTextField mtfValue;
	private IPTCEditOptionComboBox mcmbEditOption;

	public EditIPTCSetupPane (EditIPTCListPane parent)
	{
		mparent = parent;
		getStyleClass().addAll("iptc-setup");
		getChildren().add(getPaneContent());
		// Example title: the edit option's human name, a space, the field's human value, ": ",
		// then the typed text. String.valueOf writes a null name as "null" instead of failing.
		windowTitleProperty().bind(Bindings.createStringBinding(() -> new StringBuilder(String.valueOf(CorbitClientUtil.getHumanName(getComboEditOption().getValue()))).append(" ").append(getComboIPTCField().getHumanValue()).append(": ").append(getTextFieldValue().getText()).toString(),
				getComboIPTCField().valueProperty(),getTextFieldValue().textProperty(),getComboEditOption().valueProperty()));
	}

	@Override
	protected void clearImpl ()
	{
		getTextFieldValue().clear();
		getComboIPTCField().getSelectionModel().clearSelection();
		getComboEditOption().getSelectionModel().clearSelection();
	}

	@Override
	protected void dataModelChanged (IPTCInsertModel model)
	{
		getTextFieldValue().setText(model.getValue());
		getComboIPTCField().setField(model.getIPTCField());
		getComboEditOption().setValue(model.getEditOption());
	}

	protected IPTCEditOptionComboBox getComboEditOption ()
	{
		if (mcmbEditOption == null)
		{
			mcmbEditOption = new IPTCEditOptionComboBox();
			// Every input change reports to the base class through its shared invalidation
			// listener. This pattern is repeated for the field combo and the text field.
			mcmbEditOption.valueProperty().addListener(getInvalidationListener());
		}
		return mcmbEditOption;
	}

	protected IPTCComboBox getComboIPTCField ()
	{
		if (mcmbIPTCField == null)
		{
			mcmbIPTCField = new IPTCComboBox();
			GridPane.setHgrow(mcmbIPTCField, Priority.ALWAYS);
			mcmbIPTCField.valueProperty().addListener(getInvalidationListener());
		}
		return mcmbIPTCField;
	}

	public Label getLabelValue ()
	{
		if (mlblValue == null)
			mlblValue = new Label(TextUtil.get("value"));
		return mlblValue;
	}

	protected VBox getPaneContent ()
	{
		if (mpnlContent == null)
		{
			mpnlContent = new VBox();
			mpnlContent.getStyleClass().add("item-setup-root-view");
			mpnlContent.setMaxWidth(Double.MAX_VALUE);
			mpnlContent.setMaxHeight(Double.MAX_VALUE);
			mpnlContent.getChildren().add(getPaneMainInput());
		}
		return mpnlContent;
	}

	protected GridPane getPaneMainInput ()
	{
		if (mpnlMainInput == null)
		{
			mpnlMainInput = new GridPane();
			mpnlMainInput.getStyleClass().add("input-grid");
			mpnlMainInput.setMaxWidth(Double.MAX_VALUE);
			mpnlMainInput.setMaxHeight(Double.MAX_VALUE);
			int iRow = 0;
			// Rows 0 and 1 hold the two combo boxes, each spanning both columns. Row 2 puts the
			// label in column 0 and the value field in column 1.
			mpnlMainInput.add(getComboIPTCField(), 0, iRow++,2,1);
			mpnlMainInput.add(getComboEditOption(), 0, iRow++,2,1);
			mpnlMainInput.add(getLabelValue(), 0, iRow, 1,1);
			mpnlMainInput.add(getTextFieldValue(), 1, iRow++,1,1);
		}
		return mpnlMainInput;
	}

	protected MacroTextField getTextFieldValue ()
	{
		if (mtfValue == null)
		{
			mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfValue.textProperty().addListener(getInvalidationListener());
			// Sets the field's preferred width to about 35 characters.
			mtfValue.setPrefColumnCount(35);
		}
		return mtfValue;
	}

	@Override
	public void saveToBackend (IPTCInsertModel mod)
	{
		if (mparent != null)
			mparent.saveEdit(mod);
	}

	@Override
	protected void sceneCreated ()
	{
		// Only defers to the base class; no extra setup happens when the scene is created.
		super.sceneCreated();
	}

	@Override
	protected void updateToDataModel (IPTCInsertModel model)
	{
		model.setValue(getTextFieldValue().getText());
		// Reads the field with getSelectedField, the counterpart of setField used in
		// dataModelChanged.
		model.setIPTCField(getComboIPTCField().getSelectedField());
		model.setEditOption(getComboEditOption().getValue());
	}

}
