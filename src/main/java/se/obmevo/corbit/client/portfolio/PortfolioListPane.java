/*
 * Lists configured portfolio servers from the client's portfolio server manager, and a double
 * click or a cell's edit action opens the server for editing in a PortfolioServerSetupPane.
 * Editing happens in its own scene, whose window title combines a fixed localized prefix with the
 * setup pane's current title. New entries are ClientPortfolioServerModel instances whatever type
 * ID is passed, and the text filter matches on name, host, API key or user name.
 */
package se.obmevo.corbit.client.portfolio;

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
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class PortfolioListPane extends ACorbitSetupListView<PortfolioServerModel>
		implements CorbitTransferNavigatorContent
{
	public PortfolioListPane()
	{
		// The factory ignores the model it receives and returns a fresh setup pane each time.
		super(CorbitClientUtil.getPortfolioServerManager(), mod -> {
			return new PortfolioServerSetupPane();
		});
		// Posted to the FX event queue, so this runs after the constructor and the current event
		// have finished.
		Platform.runLater(() -> hasControlNodeProperty().set(false));
		getStyleClass().addAll("portfolio-server-list");

		textSetupTitleProperty().set(TextUtil.get("portfolioServerSetup"));

		setFilterVisible(false, false, true);
	}

	@Override protected Callback<ListView<PortfolioServerModel>, ListCell<PortfolioServerModel>> createCellFactory()
	{
		return new Callback<ListView<PortfolioServerModel>, ListCell<PortfolioServerModel>>()
		{
			@Override public ListCell<PortfolioServerModel> call(ListView<PortfolioServerModel> param)
			{
				PortfolioServerListCell renderer = new PortfolioServerListCell();
				renderer.setOnEditAction(e -> {
					startEdit(renderer.getItem(), null);
				});
				// Only a double click that is not a popup trigger starts an edit; single clicks
				// keep the list's normal handling.
				renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
					if (evt.getClickCount() == 2)
						if (!evt.isPopupTrigger())
						{
							startEdit(renderer.getItem(), null);
						}
				});
				return renderer;
			}
		};
	}

	@Override public PortfolioServerModel createDefaultModel(String strTypeID)
	{
		return new ClientPortfolioServerModel();
	}

	@Override protected Node createNodeEmpty()
	{
		return createEmptyLabel(TextUtil.get("noItemCreated"));
	}

	@Override protected PortfolioServerModel createNewModel(String strTypeID)
	{
		return createDefaultModel(strTypeID);
	}

	@Override protected Predicate<PortfolioServerModel> createPredicate()
	{
		final String strText = getTextFieldFilter().getText();
		// Null or empty filter text yields a null predicate instead of one that accepts
		// everything.
		Predicate<PortfolioServerModel> p = strText == null || strText.isEmpty() ? null : new Predicate<PortfolioServerModel>()
		{
			@Override public boolean test(PortfolioServerModel t)
			{
				// Matching is case-insensitive: filter "Prod" matches a host named "prod-01".
				// Fields are checked in order and the first hit returns true.
				String strLowerCaseFilter = strText.toLowerCase();

				if (t.getName().toLowerCase().contains(strLowerCaseFilter))
					return true;

				if (t.getHost().toLowerCase().contains(strLowerCaseFilter))
					return true;

				if (t.getPortfolioLoginAPIKey().toLowerCase().contains(strLowerCaseFilter))
					return true;

				if (t.getPortfolioUser().toLowerCase().contains(strLowerCaseFilter))
					return true;

				return false;
			}
		};
		return p;
	}

	@Override protected Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC)
	{
		// The setup pane passed in is cast to a pane of versioned models for the shared edit
		// scene.
		return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
	}

	@Override public Node getControllerNode()
	{
		return getPaneControl();
	}

	@Override protected boolean isEditingInOwnScene()
	{
		return true;
	}

	@Override protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
	{
		// Drops any earlier title binding, then binds the title to follow the pane's window title:
		// prefix "X" and pane title "Server A" give "X - Server A".
		stage.titleProperty().unbind();
		stage.titleProperty().bind(Bindings.createStringBinding(
				() -> new StringBuilder(TextUtil.get("extensisPortfolio")).append(" - ").append(pnlSetup.windowTitleProperty().get())
						.toString(),
				pnlSetup.windowTitleProperty()));
	}
}
