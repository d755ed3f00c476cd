/*
 * One editable row pairing a metadata combo box with a macro text field, owned by a
 * CargoMetadataRowList. Edits to either control reach the invalidation listener from AChangePane.
 * fireChange copies the combo's system ID and the field's text into the row's CargoMetadataModel
 * before passing the change on. Setting a new model works the other way: the property listener
 * pushes its metadata ID and value into the controls between setSilent(true) and setSilent(false).
 * The controls are created lazily by their getters.
 */
package se.obmevo.corbit.client.cargo;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoMetadataModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class CargoMetadataRow extends AChangePane implements IRowItem
{
    private IntegerProperty mpropIndex;
    private CargoMetadataRowList mparent;
    private HBox           mpnlContent;
    private CargoMetadataComboBox mcmbMetadata;
    private Label          mlblValue;
    private MacroTextField mtfValue;
    private ObjectProperty<Node>               mpropDisplay;
    private ObjectProperty<CargoMetadataModel> mpropMetadata;

    public CargoMetadataRow(CargoMetadataRowList parent)
    {
        mparent = parent;
        setMaxWidth(Double.MAX_VALUE);
        // Style class tied to the stylesheet rules for this row.
        getStyleClass().add("filter-restriction-row");
        getChildren().add(getPaneContent());
    }

    protected void clearImpl()
    {
        // After clearing, the next fireChange stores metadata ID -1 and an empty value.
        getComboMetadata().setValue(null);
        getTextFieldValue().clear();
    }

    public ObjectProperty<Node> displayProperty()
    {
        if (mpropDisplay == null)
        {
            // The row itself is the default display node.
            mpropDisplay = new SimpleObjectProperty<>(this, "display", this);
        }
        
        return mpropDisplay;
    }

    @Override
    public void fireChange()
    {
        // Mutates the current model object in place rather than replacing it, so the metadata
        // property listener does not fire. A null combo value is stored as ID -1. Both copies
        // happen before super.fireChange, so its listeners see the updated model.
        metadataProperty().get().setValue(getTextFieldValue().getText());
        metadataProperty().get().setMetadataID(getComboMetadata().getValue() == null ? -1: getComboMetadata().getValue().getSystemID());

        super.fireChange();
    }

    public CargoMetadataComboBox getComboMetadata()
    {
        if (mcmbMetadata == null)
        {
            mcmbMetadata = new CargoMetadataComboBox();
            mcmbMetadata.getStyleClass().add("cargo-metadata");
            // Every selection change in the combo marks the row as changed.
            mcmbMetadata.valueProperty().addListener(getInvalidationListener());
        }
        
        return mcmbMetadata;
    }

    @Override
    public int getIndex()
    {
        return indexProperty().get();
    }

    private Label getLabelValue()
    {
        if (mlblValue == null)
        {
            mlblValue = new Label(TextUtil.get("value"));
            mlblValue.getStyleClass().add("label-unit");
        }
        return mlblValue;
    }

    public CargoMetadataModel getMetadata()
    {
        return metadataProperty().get();
    }

    private HBox getPaneContent()
    {
        if (mpnlContent == null)
        {
            mpnlContent = new HBox();
            mpnlContent.setSpacing(2);
            mpnlContent.setMaxWidth(Double.MAX_VALUE);
            mpnlContent.setAlignment(Pos.TOP_LEFT);
            mpnlContent.getStyleClass().add("content");
            // The combo box comes first, and the value field takes all extra width.
            mpnlContent.getChildren().add(getComboMetadata());
            mpnlContent.getChildren().add(getTextFieldValue());
            HBox.setHgrow(getTextFieldValue(), Priority.ALWAYS);
        }
        return mpnlContent;
    }

    private CargoMetadataRowList getParentList()
    {
        return mparent;
    }

    private MacroTextField getTextFieldValue()
    {
        if (mtfValue == null)
        {
            // The field offers the full macro list, with the "value" label inside on its left.
            mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfValue.setLeft(getLabelValue());
            mtfValue.textProperty().addListener(getInvalidationListener());
        }
        return mtfValue;
    }

    @Override
    public IntegerProperty indexProperty()
    {
        if (mpropIndex == null)
        {
            mpropIndex = new SimpleIntegerProperty(this, "index");
        }
        return mpropIndex;
    }

    private ObjectProperty<CargoMetadataModel> metadataProperty()
    {
        if (mpropMetadata == null)
        {
            // Starts with an empty model so fireChange has a target before setMetadata is called.
            // On replacement, a null model maps to ID -1 and an empty text.
            mpropMetadata = new SimpleObjectProperty<>(this, "metadata", new CargoMetadataModel());
            mpropMetadata.addListener((observable, oldValue, newValue) ->
            {
                setSilent(true);
                // The controls are updated only inside the silent section.
                getComboMetadata().setSelectedDataID(newValue == null ? -1 : newValue.getMetadataID());
                getTextFieldValue().setText(newValue == null ? "" : newValue.getValue());
                setSilent(false);
            });
        }
        return mpropMetadata;
    }

    public void setIndex(int iIndex)
    {
        indexProperty().set(iIndex);
    }

    public void setMetadata(CargoMetadataModel metadata)
    {
        metadataProperty().set(metadata);
    }
}
