/*
 * A read-only list control for LogRecord entries. Each cell is drawn by a DebugListCell. Deletion
 * is refused, and the create, duplicate and item-viewer hooks all return null, so the base control
 * gets no new items, copies or editor pane from this class.
 */
package se.obmevo.corbit.client;

import java.util.logging.LogRecord;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import se.obmevo.fx.ABListViewControl;
import se.obmevo.fx.ListItemViewer;

public class DebugListView extends ABListViewControl<LogRecord>
{
    @Override
    protected boolean canDelete(LogRecord item)
    {
        return false;
    }

    @Override
    protected Callback<ListView<LogRecord>, ListCell<LogRecord>> createCellFactory()
    {
        // The factory builds a fresh DebugListCell on each call, as the ListView asks it once for
        // every cell it creates.
        return new Callback<>()
        {
            @Override
            public ListCell<LogRecord> call(ListView<LogRecord> listView)
            {
                return new DebugListCell();
            }            
        };
    }

    @Override
    protected LogRecord createNewItem()
    {
        return null;
    }

    @Override
    protected ListItemViewer<LogRecord> createPaneSetup()
    {
        return null;
    }

    @Override
    protected LogRecord duplicateItem(LogRecord item)
    {
        return null;
    }

}
