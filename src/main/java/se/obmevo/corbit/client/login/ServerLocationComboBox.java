/*
 * Combo box over the client's shared server-location list that draws each row with a
 * ServerLocationListCell. Each time the selection changes, it binds its own tooltip to the tooltip
 * of the cell that shows the selected location.
 */
package se.obmevo.corbit.client.login;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.ServerLocation;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BTooltip;

public class ServerLocationComboBox extends BComboBox<ServerLocation>
{
    public ServerLocationComboBox()
    {

        getStyleClass().add("location-combo");
        setCellFactory(createCellFactory());


        setItems(CorbitClient.getServerLocations());

        getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ServerLocation>()
        {

            @Override
            public void changed(ObservableValue<? extends ServerLocation> observable, ServerLocation oldValue, ServerLocation newValue)
            {
                // On the first selection, or after the selection was cleared, a fresh cell from
                // the same factory becomes the button cell, so the shown value is drawn like the
                // list rows.
                if (oldValue == null)
                {
                    setButtonCell(getCellFactory().call(null));
                }

                // The combo's tooltip is rebound on each change, so it follows whichever button
                // cell is currently in place.
                tooltipProperty().unbind();
                tooltipProperty().bind(getButtonCell().tooltipProperty());
            }
        });

        BTooltip.register(this);
    }

    private Callback<ListView<ServerLocation>, ListCell<ServerLocation>> createCellFactory()
    {
        return new Callback<ListView<ServerLocation>, ListCell<ServerLocation>>()
        {

            @Override
            public ListCell<ServerLocation> call(ListView<ServerLocation> p)
            {
                return new ServerLocationListCell();
            }
        };
    }

}
