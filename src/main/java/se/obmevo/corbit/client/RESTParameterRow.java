/*
 * Shows one REST parameter as a name field, a value field and a file-upload toggle, kept in step
 * with a RESTParameterModel in both directions. Each edit to a field or the toggle is written into
 * whatever model is current, and replacing the model copies its key, value and file-upload flag
 * back into the controls. The controls and properties are created lazily, and the constructor
 * builds all three controls by laying them out.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class RESTParameterRow extends AChangePane implements IRowItem
{
    private MacroTextField mtfKey;

    private MacroTextField mtfValue;

    private BToggleSwitch mchbFileUpload;

    /**
     * Starts with a fresh empty RESTParameterModel, so getModel is non-null unless null is stored
     * explicitly.
     */
    private ObjectProperty<RESTParameterModel> mpropModel;

    private ObjectProperty<Node> mpropDisplay;

    private IntegerProperty mpropIndex;

    /**
     * Resetting the controls also resets the current model, because every control forwards its
     * changes to it.
     */
    protected void clearImpl()
    {
        getInputKey().setText("");
        getInputValue().setText("");
        getToggleFileUpload().setSelected(false);
    }

    /**
     * The name and value fields share one horizontal line with the value field taking the spare
     * width, and the toggle sits on its own line below.
     */
    public RESTParameterRow()
    {
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        HBox hbox = new HBox();
        hbox.setSpacing(8);
        hbox.getChildren().addAll(getInputKey(), getInputValue());
        HBox.setHgrow(getInputValue(), Priority.ALWAYS);

        vbox.getChildren().add(hbox);
        vbox.getChildren().add(getToggleFileUpload());

        getChildren().add(vbox);
    }

    public RESTParameterRow(RESTParameterModel mod)
    {
        this();

        // Only a model other than the default instance triggers the listener that fills the
        // controls from it.
        modelProperty().set(mod);
    }

    public ObjectProperty<Node> displayProperty()
    {
        if (mpropDisplay == null)
            mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);

        return mpropDisplay;
    }

    public BooleanProperty fileUploadProperty()
    {
        // Returns the toggle's own selected property, so binding or setting it acts directly on
        // the switch.
        return getToggleFileUpload().selectedProperty();
    }

    public int getIndex()
    {
        return indexProperty().get();
    }

    public MacroTextField getInputKey()
    {
        if (mtfKey == null)
        {
            mtfKey = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfKey.setPrefColumnCount(12);
            mtfKey.setPromptText(TextUtil.get("parameterName"));
            mtfKey.textProperty().addListener(getInvalidationListener());

            // The model is looked up at edit time, so a later model swap redirects edits without
            // adding listeners again.
            mtfKey.textProperty().addListener((observable, oldValue, newValue) ->
            {
                if (getModel() != null)
                    getModel().setKey(newValue);
            });
        }

        return mtfKey;
    }

    public MacroTextField getInputValue()
    {
        if (mtfValue == null)
        {
            mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfValue.setPromptText(TextUtil.get("value"));
            mtfValue.textProperty().addListener(getInvalidationListener());
            mtfValue.setMaxWidth(Double.MAX_VALUE);

            mtfValue.textProperty().addListener((observable, oldValue, newValue) ->
            {
                if (getModel() != null)
                    getModel().setValue(newValue);
            });
        }

        return mtfValue;
    }

    public String getKey()
    {
        return getInputKey().getText();
    }

    public RESTParameterModel getModel()
    {
        return modelProperty().get();
    }

    private BToggleSwitch getToggleFileUpload()
    {
        if (mchbFileUpload == null)
        {
            mchbFileUpload = new BToggleSwitch();
            mchbFileUpload.setText(TextUtil.get("fileUpload"));

            mchbFileUpload.selectedProperty().addListener(getInvalidationListener());

            // The new Boolean is unboxed into setFileUpload on the current model.
            mchbFileUpload.selectedProperty().addListener((observable, oldValue, newValue) ->
            {
                if (getModel() != null)
                    getModel().setFileUpload(newValue);
            });
        }

        return mchbFileUpload;
    }

    public String getValue()
    {
        return getInputValue().getText();
    }

    public IntegerProperty indexProperty()
    {
        if (mpropIndex == null)
            mpropIndex = new SimpleIntegerProperty(this, "index");

        return mpropIndex;
    }

    public boolean isFileUpload()
    {
        return getToggleFileUpload().isSelected();
    }

    public StringProperty keyProperty()
    {
        return getInputKey().textProperty();
    }

    private ObjectProperty<RESTParameterModel> modelProperty()
    {
        if (mpropModel == null)
        {
            mpropModel = new SimpleObjectProperty<RESTParameterModel>(this, "model", new RESTParameterModel());

            mpropModel.addListener((observable, oldValue, newValue) ->
            {
                // A null model yields an empty name, an empty value and an unchecked toggle. Each
                // change fires the control listeners, which write the same values back into the
                // new model.
                setKey(newValue == null ? "" : newValue.getKey());
                setValue(newValue == null ? "" : newValue.getValue());
                setFileUpload(newValue == null ? false : newValue.isFileUpload());
            });
        }

        return mpropModel;
    }

    public void setFileUpload(boolean fileUpload)
    {
        // Unbinding first keeps set from failing on a property a caller has bound.
        fileUploadProperty().unbind();
        fileUploadProperty().set(fileUpload);
    }

    public void setIndex(int index)
    {
        indexProperty().set(index);
    }

    public void setKey(String key)
    {
        // Releases any binding so the following set is allowed.
        keyProperty().unbind();

        // An equal key skips set, so no change listeners run. A null key always reaches set.
        if (key != null && key.equals(keyProperty().get()))
        {
            // unchanged key, leave the field untouched
            return;
        }
        keyProperty().set(key);
    }

    public void setValue(String value)
    {
        valueProperty().unbind();
        valueProperty().set(value);
    }

    @Override
    public String toString()
    {
        // For key "q" and value "test" the result is "q=test".
        return getKey() + "=" + getValue();
    }

    public StringProperty valueProperty()
    {
        return getInputValue().textProperty();
    }
}
