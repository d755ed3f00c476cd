/*
 * A titled pane, collapsed at start, that wraps a metadata row list and shows a job or file
 * metadata title with the list's live row count.
 */
package se.obmevo.corbit.client.cargo;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TitledPane;

import se.obmevo.util.TextUtil;

public class CargoMetaEditPane extends TitledPane
{
    public CargoMetaEditPane(boolean fJob, CargoMetadataRowList lst)
    {
        setContent(lst);
        setText(TextUtil.get(fJob ? "metadataJob" : "metadataFile"));

        // The binding overrides the plain text set above and recomputes on each item count change,
        // for example "<title> - #3".
        textProperty().bind(Bindings.createStringBinding(() -> 
        {
            return TextUtil.get(fJob ? "metadataJob" : "metadataFile") + " - " + "#" + lst.getItemCount(); 
        }, lst.itemCountProperty())); 
        setExpanded(false);
    }
}
