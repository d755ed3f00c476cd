/*
 * Edits one custom XMP definition in a form that places a name and description block above a grid
 * of text fields and a value-type selector. Every input feeds the base pane's invalidation
 * listener, so any edit marks the pane as changed. dataModelChanged copies a model into the
 * controls, and updateToDataModel copies them back and marks the model as custom. saveToBackend
 * hands the model to the client utility for storage. The window title follows the name field.
 */
package se.obmevo.corbit.client.xmp;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.client.XMPValueTypeComboBox;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

/**
 * Editor for one custom XMP definition: its namespace (URI, prefix, human name), its tag (XML name,
 * human name) and the value type.
 */
public class CustomXMPSetupPane extends ASetupPane<XMPModel>
{
	private NameDescription mpnlNameDescription;
	private TextField mtfNamespaceURI;
	private TextField mtfPrefix;
	private TextField mtfNamespaceHuman;
	private TextField mtfPropertyName;
	private TextField mtfPropertyHuman;
	private XMPValueTypeComboBox mcmbValueType;

	public CustomXMPSetupPane()
	{
		getStyleClass().addAll("xmp-setup");
		mpnlNameDescription = new NameDescription();
		mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
		// Watches the block's latest change time rather than each of its fields.
		mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
		// Preferred widths are in character columns: 25 for the long fields and 8 for the short
		// namespace prefix.
		mtfNamespaceURI = createTextField(25);
		mtfPrefix = createTextField(8);
		mtfNamespaceHuman = createTextField(25);
		mtfPropertyName = createTextField(25);
		mtfPropertyHuman = createTextField(25);
		mcmbValueType = new XMPValueTypeComboBox();
		mcmbValueType.valueProperty().addListener(getInvalidationListener());

		GridPane pnlInput = new GridPane();
		pnlInput.getStyleClass().add("input-grid");
		pnlInput.setMaxWidth(Double.MAX_VALUE);
		int iRow = 0;
		// The post-incremented counter numbers the rows. Section titles span both columns on rows
		// 0 and 4, the namespace fields fill rows 1 to 3, and the property fields and value type
		// fill rows 5 to 7.
		pnlInput.add(CorbitClientUtil.createTitleLabel(TextUtil.get("XMPSetupNamespace")), 0, iRow++, 2, 1);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("XMPSetupNamespaceURI")), mtfNamespaceURI);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("XMPSetupNamespacePrefix")), mtfPrefix);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("XMPSetupNamespaceHuman")), mtfNamespaceHuman);
		pnlInput.add(CorbitClientUtil.createTitleLabel(TextUtil.get("XMPSetupProperty")), 0, iRow++, 2, 1);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("XMPSetupPropertyName")), mtfPropertyName);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("XMPSetupPropertyHuman")), mtfPropertyHuman);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("XMPSetupValueType")), mcmbValueType);

		VBox pnlContent = new VBox(mpnlNameDescription, pnlInput);
		pnlContent.getStyleClass().add("item-setup-root-view");
		getChildren().add(pnlContent);

		// Bound to the name, so the list pane's window title changes as the user types a name.
		windowTitleProperty().bind(mpnlNameDescription.nameProperty());
	}

	/**
	 * Creates a text field with the given preferred column count that reports text edits to the
	 * invalidation listener.
	 */
	private TextField createTextField(int iColumns)
	{
		TextField tf = new TextField();
		tf.setPrefColumnCount(iColumns);
		tf.textProperty().addListener(getInvalidationListener());
		return tf;
	}

	@Override
	protected void clearImpl()
	{
		mpnlNameDescription.clear();
		mtfNamespaceURI.clear();
		mtfPrefix.clear();
		mtfNamespaceHuman.clear();
		mtfPropertyName.clear();
		mtfPropertyHuman.clear();
		// Leaves the value type unselected rather than picking a default.
		mcmbValueType.getSelectionModel().clearSelection();
	}

	@Override
	protected void dataModelChanged(final XMPModel model)
	{
		mpnlNameDescription.setName(model.getName());
		mpnlNameDescription.setDescription(model.getDescription());
		mtfNamespaceURI.setText(model.getNamespaceURI());
		mtfPrefix.setText(model.getPrefix());
		mtfNamespaceHuman.setText(model.getNamespaceHuman());
		mtfPropertyName.setText(model.getPropertyName());
		mtfPropertyHuman.setText(model.getPropertyHumanName());
		mcmbValueType.setValue(model.getValueType());
	}

	@Override
	public void saveToBackend(XMPModel mod)
	{
		CorbitClientUtil.saveCustomizedXMPToBackend(mod);
	}

	@Override
	protected void updateToDataModel(final XMPModel model)
	{
		model.setName(mpnlNameDescription.getName());
		model.setDescription(mpnlNameDescription.getDescription());
		// Every model saved from this pane is marked as custom, whatever it was before.
		model.setCustomField(true);
		model.setNamespaceURI(mtfNamespaceURI.getText());
		model.setPrefix(mtfPrefix.getText());
		model.setNamespaceHuman(mtfNamespaceHuman.getText());
		model.setPropertyName(mtfPropertyName.getText());
		model.setPropertyHumanName(mtfPropertyHuman.getText());
		model.setValueType(mcmbValueType.getValue());
	}
}
