/*
 * Lists the SMTP server models held by the client's SMTP manager and opens each one for editing in
 * a separate stage. An edit starts from a cell's edit action or a double-click. CorbitClientUtil
 * builds the scene, and the stage title is bound to the setup pane's window title. New entries
 * start as blank SMTPModel objects.
 */
package se.obmevo.corbit.client.smtp;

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
import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitTransferNavigatorContent;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

/**
 * List of the SMTP servers that email actions send through. Each entry is edited in its own window through a new SMTPSetupPane.
 */
public class SMTPListPane extends ACorbitSetupListView<SMTPModel> implements CorbitTransferNavigatorContent
{
	public SMTPListPane()
	{
		// The setup-pane factory ignores its model argument and returns a new SMTPSetupPane on
		// every call.
		super(CorbitClientUtil.getSMTPManager(), mod -> new SMTPSetupPane());
		// Queued on the FX thread, so the control node flag is cleared only after construction has
		// finished.
		Platform.runLater(() -> hasControlNodeProperty().set(false));
		getStyleClass().addAll("smtp-list");
		textSetupTitleProperty().set(TextUtil.get("smtpSetup"));
		setFilterVisible(false, false, true);
	}

	@Override
	protected Callback<ListView<SMTPModel>, ListCell<SMTPModel>> createCellFactory()
	{
		return param -> {
			// Both the cell's edit action and a plain double-click open the cell's current item; a
			// click that is a popup trigger does not.
			final ADefaultListCell<SMTPModel> renderer = new ADefaultListCell<SMTPModel>() {};
			renderer.setOnEditAction(e -> startEdit(renderer.getItem(), null));
			renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
				if (evt.getClickCount() == 2 && !evt.isPopupTrigger())
					startEdit(renderer.getItem(), null);
			});
			return renderer;
		};
	}

	@Override
	public SMTPModel createDefaultModel(String strTypeID)
	{
		return new SMTPModel();
	}

	@Override
	protected Node createNodeEmpty()
	{
		return createEmptyLabel(TextUtil.get("noItemCreated"));
	}

	@Override
	protected SMTPModel createNewModel(String strTypeID)
	{
		// New items and default items are built the same way: a fresh SMTPModel, whatever the type
		// ID.
		return createDefaultModel(strTypeID);
	}

	/**
	 * Case-insensitive match on the name; no filter text gives no predicate.
	 */
	@Override
	protected Predicate<SMTPModel> createPredicate()
	{
		final String strText = getTextFieldFilter().getText();
		// For example, filter text "Mail" keeps a server named "office-mail", since both sides are
		// lowercased before the contains test.
		return strText == null || strText.isEmpty() ? null : t -> t.getName().toLowerCase().contains(strText.toLowerCase());
	}

	@Override
	protected Scene createSceneForEdit(final String strStageUID, final ASetupPane<?> pnlSetup, OkCancelListener listenerOC)
	{
		return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
	}

	@Override
	public Node getControllerNode()
	{
		return getPaneControl();
	}

	@Override
	protected boolean isEditingInOwnScene()
	{
		return true;
	}

	@Override
	protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
	{
		stage.titleProperty().unbind();
		// The title becomes the localized SMTP text, a dash and the pane's window title, and it
		// follows every later change of that title; any binding the stage already had is dropped
		// first.
		stage.titleProperty().bind(Bindings.createStringBinding(() -> TextUtil.get("smtp") + " - " + pnlSetup.windowTitleProperty().get(),
				pnlSetup.windowTitleProperty()));
	}
}
