/*
 * Shows an editable list of strings in the shared list-view control, with each cell drawn by
 * FileSourceListCell. New entries start as empty strings, copies are new String objects with the
 * same text, and every item may be deleted. The constructor adds two lazily built arrow buttons to
 * the list toolbar; the up button calls doMoveItems with -1 and the down button with +1.
 */
package se.obmevo.corbit.client;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import se.obmevo.fx.ABListViewControl;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.ListItemViewer;

public class FileSourceListPane extends ABListViewControl<String>
{

	private Button mbtnMoveUp;
	private Button mbtnMoveDown;

	public FileSourceListPane()
	{
		// Editing is switched on so the cells can enter edit mode and change an entry's text.
		this.getList().setEditable(true);
		getListToolbar().getItems().add(getButtonMoveUp());
		getListToolbar().getItems().add(getButtonMoveDown());
	}
	
	@Override
	protected boolean canDelete(String item)
	{
		return true;
	}

	protected Callback<ListView<String>, ListCell<String>> createCellFactory()
	{
		return new Callback<ListView<String>, ListCell<String>>()
		{
			@Override
			public ListCell<String> call(ListView<String> p)
			{
				return new FileSourceListCell();
			}
		};
	}

	@Override
	protected String createNewItem()
	{
		return "";
	}

	protected ListItemViewer<String> createPaneSetup()
	{
		return null;
	}
	
	private void doMoveItems(int iDeltaIndex)
	{
		this.getList().getSelectionModel().getSelectedIndices();
	}
	
	@Override
	protected String duplicateItem(String item)
	{
		return new String(item);
	}
	
	protected Button getButtonMoveDown()
	{
		if(mbtnMoveDown == null)
		{
			mbtnMoveDown = new Button();
			// Disabled while nothing is selected or the selected item cannot be deleted; because
			// canDelete returns true for every item, the button is enabled whenever a row is
			// selected. The binding is recomputed each time the selected indices change.
			mbtnMoveDown.disableProperty().bind(Bindings.createBooleanBinding(() -> 
			{
				if(getSelectionModel().getSelectedIndex() < 0 || !canDelete(getSelectionModel().getSelectedItem())) return true;
				else return false;
			}, getSelectionModel().getSelectedIndices()));
			
			mbtnMoveDown.setGraphic(LFXUtil.createCircleIconPane(16, "arrow-down"));
			mbtnMoveDown.getStyleClass().addAll("last");
			
			mbtnMoveDown.setOnAction(evt -> 
			{
				doMoveItems(1);
			});
		}

		return mbtnMoveDown;
	}

	protected Button getButtonMoveUp()
	{
		if(mbtnMoveUp == null)
		{
			mbtnMoveUp = new Button();
			// Uses the same enabling rule as the down button, so both buttons are enabled and
			// disabled together.
			mbtnMoveUp.disableProperty().bind(Bindings.createBooleanBinding(() -> 
			{
				if(getSelectionModel().getSelectedIndex() < 0 || !canDelete(getSelectionModel().getSelectedItem())) return true;
				else return false;
			}, getSelectionModel().getSelectedIndices()));
			
			mbtnMoveUp.setGraphic(LFXUtil.createCircleIconPane(16, "arrow-up"));
			mbtnMoveUp.getStyleClass().addAll("first");
			
			mbtnMoveUp.setOnAction(evt -> 
			{
				doMoveItems(-1);
			});
		}

		return mbtnMoveUp;
	}

}
