/*
 * Shows a list of XMPInsertModel items, starting from an empty observable list, and edits each
 * item in its own scene through an EditXMPSetupPane. A double click or a cell's edit action calls
 * startEdit. The setup pane then hands the edited model back through saveEdit, which either copies
 * it into the matching item or appends it. The filter controls are hidden, and createPredicate
 * matches item names without regard to case.
 */
package se.obmevo.corbit.client.xmp;

import java.io.IOException;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import se.obmevo.corbit.client.ACorbitSetupListView;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitTransferNavigatorContent;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.ListViewDelegate;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class EditXMPListPane extends ACorbitSetupListView<XMPInsertModel> implements
		CorbitTransferNavigatorContent, ListViewDelegate<XMPInsertModel> 
{	
	
	public EditXMPListPane()
	{
		super(FXCollections.<XMPInsertModel>observableArrayList(), false);
		
		// The list container loses its top node, and this pane's top property is unbound, so no
		// binding keeps driving the top region.
		getPaneListContainer().setTop(null);
		topProperty().unbind();
		
		// The factory ignores the model and builds a setup pane tied to this list, so its
		// saveToBackend calls reach saveEdit here.
		setSetupPaneFactory(mod->{
			return new EditXMPSetupPane(this);
		});
		
		getPaneControl().getStyleClass().setAll("mini-container");
		getPaneList().setDelegate(this);
		// This is deferred with runLater, so the flag is cleared on a later FX pulse rather than
		// during construction.
		Platform.runLater(()->hasControlNodeProperty().set(false));
		this.getStyleClass().addAll("xmp-edit-list");
		
		super.textSetupTitleProperty().set(TextUtil.get("XMPSetup"));
		setFilterVisible(false, false, false);
	}
	
	


	protected Callback<ListView<XMPInsertModel>, ListCell<XMPInsertModel>> createCellFactory()
	{
		return(
							new Callback<ListView<XMPInsertModel>, ListCell<XMPInsertModel>>()
							{

								@Override
								public ListCell<XMPInsertModel> call(ListView<XMPInsertModel> param)
								{
								
									EditXMPListCell  cell  = new EditXMPListCell();
									
									cell.setOnEditAction(e->startEdit(cell.getItem(), null));
									// The isPopupTrigger check keeps a context-menu click from
									// also starting an edit.
									cell.addEventHandler(MouseEvent.MOUSE_CLICKED, evt->{
										// double click opens the item for editing
										if(evt.getClickCount()== 2 && !evt.isPopupTrigger())
										{
											startEdit(cell.getItem(), null);
										}
									
									});
									return(cell);
								}
							});
	}
	
	@Override
	public XMPInsertModel createDefaultModel(String strTypeID)
	{
		
		return new XMPInsertModel();
		
		
	}


	protected Node createNodeEmpty()
	{
		return(createEmptyLabel(TextUtil.get("noItemCreated")));
	}
	
	 protected XMPInsertModel createNewModel(String strTypeID)
	    {
	    	return(createDefaultModel(strTypeID));
	    }
	 
	 

	
	protected Predicate<XMPInsertModel> createPredicate()
	{
		final String strText = getTextFieldFilter().getText();
				// An empty or null filter gives a null predicate. Otherwise, a filter of "ab"
				// matches an item named "Label", because "label" contains "ab".
				Predicate<XMPInsertModel> p = strText == null || strText.isEmpty() ? null : new Predicate<>()
		{

			@Override
			public boolean test(XMPInsertModel t)
			{
				String strLowerCaseFilter = strText.toLowerCase();
				if (t.getName().toLowerCase().contains(strLowerCaseFilter))
				{
					return (true);
				}

					return (false);
			}

			
		};
		
		
		
		return(p);
	}

	protected Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC)
	{
		
		return(CorbitClientUtil.createEditScene( strStageUID,(ASetupPane<? extends IVersionModel>) pnlSetup,listenerOC));
	}

	
	@Override
	public void deleteCell(ListCell<XMPInsertModel> cell)
	{
		getPaneList().getItems().remove(cell.getItem());
		
	}

	public Node getControllerNode()
	{
		return(getPaneControl());
	}

	protected boolean isEditingInOwnScene()
	{
		return(true);
	}




	/**
	 * Matching uses equals. When a match is found, the existing list entry receives the edited
	 * model's XML in place, so the entry object stays in the list. When nothing matches, mod is
	 * appended as a new item.
	 */
	public void saveEdit(XMPInsertModel mod)
	{
		boolean fFound = false;
		for(XMPInsertModel mc :getPaneList().getItems())
		{
			if(mc.equals(mod))
			{
				try
				{
					mc.setXML(mod.toXML());
				}
				catch(IOException e)
				{
					
				}
				// The flag is set after the copy attempt whether or not toXML threw, so a matched
				// model is never appended a second time.
				fFound = true;
				break;
			}
		}
		
		
		if(!fFound)
		{
			getPaneList().getItems().add(mod);
		}
	}
	

	public void setItems(ObservableList<? extends XMPInsertModel> lstDataSource)
	{
		super.setItems(lstDataSource);
	}

	protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
	{
		// Unbinding first drops any earlier binding on the title before the new one is applied.
		stage.titleProperty().unbind();
		// The title reads "<customXMP text> - <setup pane title>" and is rebuilt whenever the
		// setup pane's window title changes.
		stage.titleProperty().bind(Bindings.createStringBinding( ()->new StringBuilder(TextUtil.get("customXMP")).append(" - ").append(pnlSetup.windowTitleProperty().get()).toString(), pnlSetup.windowTitleProperty()));
		
		
	}

}
