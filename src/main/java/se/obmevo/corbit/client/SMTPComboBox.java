/*
 * Offers the client's SMTP modules in a combo box, sorted by name without regard to case. It
 * listens to the SMTP manager's model list and rebuilds its items whenever that list changes,
 * keeping the current selection.
 */
package se.obmevo.corbit.client;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.SortedList;

import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

/**
 * Combo box with available client-level SMTP modules
 */
public class SMTPComboBox extends BComboBox<SMTPModel> {

    /**
     * This field holds the strong reference to the listener; the manager only gets a weak wrapper,
     * so the listener lives as long as this combo box.
     */
    private ListChangeListener<Object> modelsListener;

    public SMTPComboBox() {
        super();
        getStyleClass().add("smtp-combo");
        setPromptText( TextUtil.get( "prompt-selectSMTP" ));
        cellLeftProperty().set(TextUtil.get( "smtp" ));

        modelsListener = new ListChangeListener<Object>() {
            @Override
			public void onChanged( ListChangeListener.Change<?> change ) {
                updateItems();
            }
        };
        CorbitClientUtil.getSMTPManager().getDataModels().addListener( new WeakListChangeListener<Object>( modelsListener ) );
        updateItems();
    }

    public void setSelectedVCID( String strVCID ) {
        // The value is cleared first, so an ID that matches no item leaves nothing selected.
        setValue(null);
        for( SMTPModel data : getItems() ) {
            if( data.getVCID().equals( strVCID ) ) {
                setValue(data);
                break;
            }
        }
    }

    private void updateItems() {
        SMTPModel mod = getValue();
        // A copy of the manager's list is sorted, so the items reflect the list at the time of the
        // last change event.
        setItems(new SortedList( FXCollections.observableArrayList(CorbitClientUtil.getSMTPManager().getDataModels()), new Comparator<SMTPModel>() {
            @Override
			public int compare( SMTPModel o1, SMTPModel o2 ) {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        } ) );
        // The previous model is set again after the items are replaced.
        setValue(mod);
    }
}
