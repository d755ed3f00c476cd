/*
 * Shows one HTTP header as two macro-aware text fields, for the name and the value, and keeps them
 * in step with a RESTHeaderModel in both directions. Typing in either field writes the new text
 * into whatever model is current, while replacing the model copies its key and value back into the
 * fields. The fields and the model, display and index properties are created lazily on first
 * access. The constructor touches both fields, so they exist from construction on.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.RESTHeaderModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class RESTHeaderRow extends AChangePane implements IRowItem
{
    private MacroTextField mtfKey;

    private MacroTextField mtfValue;

    /**
     * Starts out holding a fresh empty RESTHeaderModel, so getModel returns non-null unless a
     * caller explicitly stores null.
     */
    private ObjectProperty<RESTHeaderModel> mpropModel;

    private ObjectProperty<Node> mpropDisplay;

    private IntegerProperty mpropIndex;

    /**
     * Blanking the fields also blanks the current model's key and value, because the text
     * listeners forward every edit to it.
     */
    protected void clearImpl()
    {
        getInputKey().setText("");
        getInputValue().setText("");
    }

    /**
     * Calling the getters here builds both fields, and the value field is given all spare
     * horizontal width while the key field keeps its 12-column preferred size.
     */
    public RESTHeaderRow()
    {
        HBox hbox = new HBox();
        hbox.setSpacing(8);
        hbox.getChildren().addAll(getInputKey(), getInputValue());
        HBox.setHgrow(getInputValue(), Priority.ALWAYS);

        getChildren().add(hbox);
    }

    public RESTHeaderRow(RESTHeaderModel mod)
    {
        this();

        // The model listener fires only if mod is not the default instance, so the fields then
        // show mod's key and value.
        modelProperty().set(mod);
    }

    public ObjectProperty<Node> displayProperty()
    {
        if (mpropDisplay == null)
            mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);

        return mpropDisplay;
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
            mtfKey.setPromptText(TextUtil.get("headerName"));
            mtfKey.textProperty().addListener(getInvalidationListener());

            // getModel is read at edit time, so edits reach the model that is current then, not
            // the one present when the field was built.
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

    public RESTHeaderModel getModel()
    {
        return modelProperty().get();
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

    public StringProperty keyProperty()
    {
        return getInputKey().textProperty();
    }

    private ObjectProperty<RESTHeaderModel> modelProperty()
    {
        if (mpropModel == null)
        {
            mpropModel = new SimpleObjectProperty<RESTHeaderModel>(this, "model", new RESTHeaderModel());

            mpropModel.addListener((observable, oldValue, newValue) ->
            {
                // A null model shows two empty fields. Setting the texts fires the field
                // listeners, which write the same strings back into the new model.
                setKey(newValue == null ? "" : newValue.getKey());
                setValue(newValue == null ? "" : newValue.getValue());
            });
        }

        return mpropModel;
    }

    public void setKey(String key)
    {
        // Unbinding first keeps set from failing if a caller bound the field text, since JavaFX
        // rejects setting a bound property.
        keyProperty().unbind();

        // An equal key leaves the field alone, so no text listeners fire. A null key always falls
        // through to set.
        if (key != null && key.equals(keyProperty().get()))
        {
            // unchanged key, leave the field untouched
            return;
        }

        keyProperty().set(key);
    }

    public void setIndex(int index)
    {
        indexProperty().set(index);
    }

    public void setValue(String value)
    {
        valueProperty().unbind();
        valueProperty().set(value);
    }

    @Override
    public String toString()
    {
        // For key "Accept" and value "text/plain" this gives "Accept=text/plain".
        return getKey() + "=" + getValue();
    }

    public StringProperty valueProperty()
    {
        return getInputValue().textProperty();
    }
}
