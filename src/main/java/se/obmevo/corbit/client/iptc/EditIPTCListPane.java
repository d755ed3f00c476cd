/*
 * Shows a list of IPTC insert models, with the filter and control node hidden, and edits each item
 * in its own scene through an EditIPTCSetupPane. The setup pane returns the edited model through
 * saveEdit, which copies it over an equal item or appends it as a new one. deleteCell removes a
 * cell's item, and stageCreated builds each edit window's title from the setup pane's own title.
 */
package se.obmevo.corbit.client.iptc;

import java.io.IOException;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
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
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.ListViewDelegate;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class EditIPTCListPane extends ACorbitSetupListView<IPTCInsertModel> implements CorbitTransferNavigatorContent,ListViewDelegate<IPTCInsertModel>
{
	public EditIPTCListPane ()
	{
		super(FXCollections.observableArrayList(),false);
		topProperty().unbind();
		// The factory ignores the model argument and passes this list as the pane's parent, which
		// is how saveToBackend reaches saveEdit.
		setSetupPaneFactory(mod -> new EditIPTCSetupPane(this));
		getPaneControl().getStyleClass().setAll("mini-container");
		getPaneList().setDelegate(this);
		// Deferred to a later pass of the FX thread, so the flag is set after construction and any
		// binding it starts have finished.
		Platform.runLater(() -> hasControlNodeProperty().set(false));
		getStyleClass().addAll("iptc-edit-list");
		textSetupTitleProperty().set(TextUtil.get("IPTCSetup"));
		setFilterVisible(false, false,false);
	}

	@Override
	protected Callback<ListView<IPTCInsertModel>, ListCell<IPTCInsertModel>> createCellFactory ()
	{
		return new Callback<>()
		{
			@Override
			public ListCell<IPTCInsertModel> call (ListView<IPTCInsertModel> param)
			{
				final EditIPTCListCell renderer = new EditIPTCListCell();
				// Editing starts from the cell's edit action or from a double click. A click that
				// is a popup trigger is excluded so the context menu does not also open an editor.
				renderer.setOnEditAction(event -> startEdit(renderer.getItem(), null));
				renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
					if (evt.getClickCount() == 2 && !evt.isPopupTrigger())
						startEdit(renderer.getItem(), null);
				});
				return renderer;
			}
		};
	}

	@Override
	public IPTCInsertModel createDefaultModel (String strTypeID)
	{
		return new IPTCInsertModel();
	}

	@Override
	protected Node createNodeEmpty ()
	{
		return createEmptyLabel(TextUtil.get("noItemCreated"));
	}

	@Override
	protected IPTCInsertModel createNewModel (String strTypeID)
	{
		return createDefaultModel(strTypeID);
	}

	@Override
	protected Predicate<IPTCInsertModel> createPredicate ()
	{
		final String strText = getTextFieldFilter().getText();
		// An empty or null filter gives a null predicate rather than one that matches everything.
		// For example, the filter "Cap" matches an item named "Caption", because both strings are
		// lowercased before contains is checked.
		final Predicate<IPTCInsertModel> p = strText == null || strText.isEmpty() ? null : new Predicate<IPTCInsertModel>()
		{
			@Override
			public boolean test (IPTCInsertModel t)
			{
				final String strLowerCaseFilter = strText.toLowerCase();
				if (t.getName().toLowerCase().contains(strLowerCaseFilter))
					return true;
				return false;
			}
		};
		return p;
	}

	@Override
	protected Scene createSceneForEdit (String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC)
	{
		// The cast relies on every setup pane passed here editing an IVersionModel, as
		// EditIPTCSetupPane does with IPTCInsertModel.
		return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
	}

	@Override
	public void deleteCell (ListCell<IPTCInsertModel> cell)
	{
		// List removal uses equals, so the first item equal to the cell's item is removed.
		getPaneList().getItems().remove(cell.getItem());
	}

	@Override
	public Node getControllerNode ()
	{
		return getPaneControl();
	}

	@Override
	protected boolean isEditingInOwnScene ()
	{
		// Returning true routes editing through createSceneForEdit and stageCreated instead of
		// editing inside the list.
		return true;
	}

	@Override
	public void saveEdit (IPTCInsertModel mod)
	{
		boolean fFound = false;

		// Update the matching existing item in place, otherwise add the model as a new item
		for (IPTCInsertModel mc : getPaneList().getItems())
		{
			if (!mc.equals(mod))
				continue;
			try
			{
				// Copying through an XML round trip keeps the list's existing object and its
				// identity. If this throws, the item keeps its old values but still counts as
				// found, so no duplicate is appended.
				mc.setXML(mod.toXML());
			}
			catch (IOException e)
			{
				// Just ignore
			}
			fFound = true;
			break;
		}
		if (!fFound)
			getPaneList().getItems().add(mod);
	}

	@Override
	protected void stageCreated (Stage stage, ASetupPane<?> pnlSetup)
	{
		stage.titleProperty().unbind();
		// Example title: the "customIPTC" text, then " - ", then the pane's title. It updates
		// whenever the pane's window title changes.
		stage.titleProperty().bind(Bindings.createStringBinding(() -> new StringBuilder(TextUtil.get("customIPTC")).append(" - ").append(pnlSetup.windowTitleProperty().get()).toString(),
				pnlSetup.windowTitleProperty()));
	}
}
