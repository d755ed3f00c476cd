/*
 * Mirrors the system bucket manager's observable list of BucketModel objects into this pane's rows
 * and writes local edits back. Additions and removals reported by the manager reach
 * itemsFromServerAdded and itemsFromServerRemoved, which match rows to models by VCID, so a model
 * already shown is not added a second time. Rows added through the pane get a listener that saves
 * their model on every later change. Such rows are saved at once only when no manager model shares
 * their VCID and their key is not blank. Removal asks for confirmation for manager-known rows with
 * content, and every row the base class reports as removed is deleted through ServerBridge.
 */
package se.obmevo.corbit.client.systembucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import se.obmevo.corbit.client.BucketListPane;
import se.obmevo.corbit.client.BucketRow;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitTransferNavigatorContent;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.util.TextUtil;

public class SystemBucketListPane extends BucketListPane
                                  implements CorbitTransferNavigatorContent {

	public SystemBucketListPane() {
		super(null);
		getStyleClass().addAll("systembucket-list");
		
		// we watch changes that come from the server and apply them to our list
		CorbitClientUtil.getSystemBucketManager().getDataModels().addListener(new ListChangeListener<BucketModel>() {
			
			@Override
			public void onChanged(ListChangeListener.Change<? extends BucketModel> c) {
                // A Change must be advanced with next() before it is queried; one step can report
                // both removals and additions, as a replacement does, so removals are applied
                // first.
                while (c.next()) {
                    if (c.wasRemoved()) {
                    	itemsFromServerRemoved(c.getRemoved());
                    }
                    if (c.wasAdded()) {
                    	itemsFromServerAdded(c.getAddedSubList());
                    }
                }
			}
		});
		
		// possible initial synching
		if(!CorbitClientUtil.getSystemBucketManager().getDataModels().isEmpty()) {
			// The listener only sees later changes, so models already present are added here,
			// passed as a copy of the manager's list.
			itemsFromServerAdded(new ArrayList<>(CorbitClientUtil.getSystemBucketManager().getDataModels()));
		}
	}
	
	@Override
	public BucketModel createDefaultModel(String strTypeID) {
		return new BucketModel();
	}
	@Override
	public Node getControllerNode() {
		return null;
	}
	
	@Override
	public void highlightItem(AVersionModel mod) {
	}

	@Override
	public BucketRow insertRow(int iIndex, boolean fManualAdd) {
		return super.insertRow(iIndex, fManualAdd);
	}
	
	@Override
	protected void itemsAdded(List<? extends BucketRow> lstData) {
		super.itemsAdded(lstData);
		
		// save changes of the rows to the backend
		boolean fFromServer = false;
    	for(BucketRow row : lstData) {
    		// Every later change of the row's latest change time saves its model, whether or not
    		// the row came from the server.
    		row.latestChangeTimeProperty().addListener((o, oOld, oNew) ->
    		{
    			CorbitClientUtil.saveSystemBucketToBackend(row.getBucketModel());
    		});
    		
    		// was it coming from the server?
    		fFromServer = false;
			// Linear scan by VCID, the same test isFromServer performs.
			for(BucketModel modServer : CorbitClientUtil.getSystemBucketManager().getDataModels()) {
				if(modServer.getVCID().equals(row.getBucketModel().getVCID())) {
					fFromServer= true;
					break;
				}
			}
			
			// don't save empty entry; i.e. to avoid saving the newly added item that's not yet been filled in
			if(!fFromServer && !row.getKey().isBlank()) {
				CorbitClientUtil.saveSystemBucketToBackend(row.getBucketModel());
			}
    	}
	}
	
	@Override
	public void removeRow(int iIndex) {
		boolean fFromServer = false;
		// An index outside the item list is ignored without any effect.
		if(iIndex>=0 && iIndex<getItems().size()) {
			BucketRow bi = getItems().get(iIndex);
			if(bi!=null) {
				// was it coming from the server?
	    		fFromServer = false;
				for(BucketModel modServer : CorbitClientUtil.getSystemBucketManager().getDataModels()) {
					if(modServer.getVCID().equals(bi.getBucketModel().getVCID())) {
						fFromServer= true;
						break;
					}
				}
				if(fFromServer) {
					// only ask for confirmation if it's an actual entry; an empty one is removed directly
					if(!bi.getBucketModel().getKey().isBlank() || !bi.getBucketModel().getValue().isBlank()) {
						Alert alert = new Alert(Alert.AlertType.CONFIRMATION, TextUtil.get("reallyDeleteItem") + CorbitClientUtil.getPrettyList(Collections.singletonList(bi.getBucketModel())), ButtonType.OK, ButtonType.CANCEL);
						alert.setHeaderText("");
						alert.setTitle(TextUtil.get("confirmDelete"));
						alert.initOwner(getScene().getWindow());
						// showAndWait blocks until the dialog closes; the row is removed only on
						// OK, and Cancel or closing the window keeps it.
						alert.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(response -> super.removeRow(iIndex));
					} else {
						super.removeRow(iIndex);
					}
				} else {
					// Rows no manager model knows, such as a freshly inserted row that was never
					// saved, are removed without asking.
					super.removeRow(iIndex);
				}
			}
		}
	}
	@Override
	protected void itemsRemoved(List<? extends BucketRow> lstData) {
		super.itemsRemoved(lstData);
		
    	for(BucketRow i : lstData) {
    		// Each removed row's model is passed to doDelete.
    		ServerBridge.getCommonInstance().doDelete(i.getBucketModel());
    	}
	}
	
	protected void itemsFromServerAdded(List<? extends BucketModel> lstData) {
		for(BucketModel data : lstData) {
			boolean fHasData = false;
			for(BucketRow row : getItems()) {
				// A model whose VCID already belongs to a row is skipped, so a repeated server
				// addition does not duplicate the row.
				if(row.getBucketModel().getVCID().equals(data.getVCID())) {
					fHasData=true;
					break;
				}
			}
			if(!fHasData) {
				getItems().add(new BucketRow(data));
				// special handling for "initial" item in the list
				if(getItems().get(0).getKey().isBlank() && !isFromServer(getItems().get(0))) {
					// For example, when the list starts with a locally inserted blank row, the
					// first server model to arrive is appended and that blank row is dropped.
					getItems().remove(0);
				}
			}
		}
	}

	private boolean isFromServer(BucketRow row) {
		for(BucketModel modServer : CorbitClientUtil.getSystemBucketManager().getDataModels()) {
			if(modServer.getVCID().equals(row.getBucketModel().getVCID())) {
				return true;
			}
		}
		return false;
	}

	protected void itemsFromServerRemoved(List<? extends BucketModel> lstData) {
		for(BucketModel data : lstData) {
			for(BucketRow row : getItems()) {
				if(row.getBucketModel().getVCID().equals(data.getVCID())) {
					// Only the first matching row is removed, and breaking out right away stops
					// iteration over the list just modified, which would otherwise throw a
					// ConcurrentModificationException.
					getItems().remove(row);
					break;
				}
			}
		}
	}
}
