/*
 * A single list row that holds one macro-capable text field for an image path, an index property
 * and a display property that points at the row itself. The text field is built lazily on first
 * access, and its text property doubles as the path property. Reading, setting or binding the path
 * therefore always goes through the field. Edits typed into the field reach the pane's
 * invalidation listener, while setPath writes with the silent flag switched on around the write.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ObmevoDisplayAdsImageRow extends AChangePane implements IRowItem
{
    private IntegerProperty      mpropIndex;
    private MacroTextField       mtfPath;
    private ObjectProperty<Node> mpropDisplay;

    /** Constructor */
    public ObmevoDisplayAdsImageRow()
    {
        getStyleClass()
                .add("obmevo-displayads-imagepath");

        // The container may grow without limit, so the path field can stretch across the whole
        // row.
        HBox container = new HBox();
        container.getStyleClass()
                .add("obmevo-displayads-imagepath-container");
        container.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        container.setSpacing(8);

        container.getChildren()
                .addAll(getInputPath());

        // The field takes all leftover horizontal space in the container.
        HBox.setHgrow(getInputPath(), Priority.ALWAYS);

        getChildren().add(container);
    }

    /** Constructor */
    public ObmevoDisplayAdsImageRow(String strPath)
    {
        // this() builds the layout first, so the field exists before the path is written. This
        // write is not silent, unlike setPath.
        this();
        pathProperty().set(strPath);
    }

    @Override
    protected double computePrefHeight(double width)
    {
        Insets padding = getInsets();
        double prefHeight = getInputPath().prefHeight(width);

        // Uses the field's preferred height, but never less than 26, plus the top and bottom
        // insets. For example, a field height of 22 with insets of 4 and 4 gives 4 + 4 + 26 = 34.
        return padding.getTop() + padding.getBottom() + Math.max(prefHeight, 26);
    }

    protected void clearImpl()
    {
        // Clearing the field also clears the path, because both are the same property.
        getInputPath().setText("");
    }

    public ObjectProperty<Node> displayProperty()
    {
        if (mpropDisplay == null)
        {
            // The display property starts out holding this row, so the row serves as its own
            // display node.
            mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
        }

        return mpropDisplay;
    }

    @Override
    public int getIndex()
    {
        return indexProperty().get();
    }

    public MacroTextField getInputPath()
    {
        if (mtfPath == null)
        {
            mtfPath = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfPath.setPromptText(TextUtil.get("obmevoDisplayAdsImagePath"));
            // Every text change in the field notifies the invalidation listener, so user edits
            // mark the pane as changed.
            mtfPath.textProperty().addListener(getInvalidationListener());
            mtfPath.setMaxWidth(Double.MAX_VALUE);
        }

        return mtfPath;
    }

    public String getPath()
    {
        return pathProperty().get();
    }

    @Override
    public IntegerProperty indexProperty()
    {
        if (mpropIndex == null)
        {
            // Created lazily and starts at 0 until setIndex is called.
            mpropIndex = new SimpleIntegerProperty(this, "index");
        }

        return mpropIndex;
    }

    public StringProperty pathProperty()
    {
        return getInputPath().textProperty();
    }

    /** Set the index of the row */
    public void setIndex(int iIndex)
    {
        indexProperty().set(iIndex);
    }

    public void setPath(String path)
    {
        // check if the text actually have changed
        if (path != null && path.equals(pathProperty().get()))
        {
            return;
        }

        // apply the change silently
        pathProperty().unbind();
        // The silent flag is switched on only around this single write and switched off again
        // afterwards.
        setSilent(true);
        pathProperty().set(path);
        setSilent(false);
    }

    @Override
    public String toString()
    {
        // Returns the raw path, which can be null.
        return getPath();
    }

}
