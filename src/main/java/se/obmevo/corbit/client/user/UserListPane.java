/*
 * Shows the users held by the user manager in a list and edits each one in its own scene with a
 * UserSetupPane. Cells start editing on their edit action or on a double click. The text filter
 * matches user names case-insensitively, and sorting is offered by name, account, email and role.
 * Each edit stage's title follows the setup pane's window title.
 */
package se.obmevo.corbit.client.user;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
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
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class UserListPane extends ACorbitSetupListView<CorbitUserModel> 
						  implements CorbitTransferNavigatorContent {

	public UserListPane() {
		// The factory ignores the model and builds a new UserSetupPane each time.
		super(CorbitClientUtil.getUserManager(), (mod) -> new UserSetupPane());
		// Deferred to the FX thread's queue, so the flag is cleared only after the constructor and
		// work queued before it have run.
		Platform.runLater(() -> hasControlNodeProperty().set(false));
		
		// The first argument is the localized label shown to the user, the second the key handed
		// to the sorter.
		getComboSorting().addSortingColumn(TextUtil.get("name"), "name" );
		getComboSorting().addSortingColumn(TextUtil.get("userAccount"), "user.account" );
		getComboSorting().addSortingColumn(TextUtil.get("email"), "user.email" );
		getComboSorting().addSortingColumn(TextUtil.get("userRole"), "user.role" );
		getStyleClass().addAll("user-list");
		
		textSetupTitleProperty().set(TextUtil.get("userSetup"));
		
		setFilterVisible(true, false, true);
	}

	@Override
	protected Callback<ListView<CorbitUserModel>, ListCell<CorbitUserModel>> createCellFactory() {
		return new Callback<ListView<CorbitUserModel>, ListCell<CorbitUserModel>>() {
			@Override
			public ListCell<CorbitUserModel> call(ListView<CorbitUserModel> param) {
				UserListCell renderer = new UserListCell();
		        // Cells are reused, so the item is read when the event fires rather than when the
		        // cell is built.
		        renderer.setOnEditAction((e) -> startEdit(renderer.getItem(), null));
		        renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, (evt) -> {
		        	// Only a double click that is not a popup trigger opens the editor.
		        	if(evt.getClickCount()==2 && !evt.isPopupTrigger()) {
		        		 startEdit(renderer.getItem(), null);
		        	}
		        });
				return renderer;
			}
		};
	}
	
	@Override
	public CorbitUserModel createDefaultModel(String strTypeID) {
		return new CorbitUserModel();
	}
	
	@Override
	protected Node createNodeEmpty() {
		return createEmptyLabel(TextUtil.get("noItemCreated"));
	}
	
	@Override
	protected CorbitUserModel createNewModel(String strTypeID) {
		return createDefaultModel(strTypeID);
	}
	
	
	@Override
	protected Predicate<CorbitUserModel> createPredicate() {
		final String strText = getTextFieldFilter().getText();
		Predicate<CorbitUserModel> p = null;
		// A null or empty filter text yields null instead of a predicate.
		if(strText!=null && !strText.isEmpty()) {
			p = new Predicate<CorbitUserModel>() {
				@Override
				public boolean test(CorbitUserModel t) {
					// Only the name is compared; for example the filter "ADM" matches the name
					// "Sales Admin", because both are lowercased before contains.
					String strLowerCaseFilter = strText.toLowerCase();
					if(t.getName().toLowerCase().contains(strLowerCaseFilter)) {
						return true;
					}
					return false;
				}
			};
		}
		return p;
	}

	@Override
	protected Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC) {
		// createEditScene takes setup panes of versioned models, hence the cast.
		return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>)pnlSetup, listenerOC);
	}
	
	@Override
	public Node getControllerNode() {
		return getPaneControl();
	}
	
	@Override
	protected boolean isEditingInOwnScene() {
		// true makes edits open in a scene of their own, built by createSceneForEdit.
		return true;
	}

	@Override
	protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup) {
		stage.titleProperty().unbind();
		// The title is "user label - window title", for example "User - Admin", and it is
		// recomputed whenever the pane's window title changes.
		stage.titleProperty().bind(Bindings.createStringBinding(() -> {return TextUtil.get("user") + " - " + pnlSetup.windowTitleProperty().get();}, pnlSetup.windowTitleProperty()));
	}
	
}
