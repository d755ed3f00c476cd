/*
 * A setup list of Cargo servers backed by the shared server manager, where each server is edited
 * in a CargoServerSetupPane in its own window. Cells open the editor on their edit action or on a
 * double-click. The text filter matches name, host or user ignoring case, and new entries are
 * ClientCargoServerModel instances. Each edit window's title stays bound to "Cargo - " plus the
 * setup pane's title.
 */
package se.obmevo.corbit.client.cargo;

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
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class CargoServerListPane extends ACorbitSetupListView<CargoServerModel> implements
    CorbitTransferNavigatorContent
{
  public CargoServerListPane()
  {
    super(CorbitClientUtil.getCargoServerManager(), (mod) -> new CargoServerSetupPane());

    // Runs later on the FX thread, after construction has finished, and then clears
    // hasControlNode.
    Platform.runLater(() -> hasControlNodeProperty().set(false));

    getStyleClass().addAll("cargo-server-list");

    textSetupTitleProperty().set(TextUtil.get("cargoServerSetup"));

    setFilterVisible(false, false, true);
  }

  @Override
  protected Callback<ListView<CargoServerModel>, ListCell<CargoServerModel>> createCellFactory()
  {
    return new Callback<ListView<CargoServerModel>, ListCell<CargoServerModel>>()
    {

      @Override
      public ListCell<CargoServerModel> call(ListView<CargoServerModel> param)
      {
        CargoServerListCell renderer = new CargoServerListCell();

        renderer.setOnEditAction((e) -> startEdit(renderer.getItem(), null));
        renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, (evt) ->
        {
          // Only a double-click that is not a popup trigger opens the editor.
          if(evt.getClickCount() == 2 && !evt.isPopupTrigger())
          {
            startEdit(renderer.getItem(), null);
          }
        });

        return renderer;
      }
    };
  }

  @Override
  public CargoServerModel createDefaultModel(String strTypeID)
  {
    // The type ID is ignored; every type yields a ClientCargoServerModel.
    return new ClientCargoServerModel();
  }

  @Override
  protected Node createNodeEmpty()
  {
    return createEmptyLabel(TextUtil.get("noItemCreated")); //$NON-NLS-1$
  }

  @Override
  protected CargoServerModel createNewModel(String strTypeID)
  {
    return createDefaultModel(strTypeID);
  }

  @Override
  protected Predicate<CargoServerModel> createPredicate()
  {
    String strText = getTextFieldFilter().getText();

    // Null or empty filter text gives a null predicate. Otherwise the filter matches when the
    // lowercased text appears in the name, host or user, e.g. "prod" matches host "PROD-01".
    Predicate<CargoServerModel> p = strText == null || strText.isEmpty()
        ? null
        : new Predicate<CargoServerModel>()
        {
          @Override
          public boolean test(CargoServerModel t)
          {
            String strLowerCaseFilter = strText.toLowerCase();

            if(t.getName().toLowerCase().contains(strLowerCaseFilter))
              return true;

            if(t.getHost().toLowerCase().contains(strLowerCaseFilter))
              return true;

            if(t.getCargoUser().toLowerCase().contains(strLowerCaseFilter))
              return true;

            return false;
          }
        };

    return p;
  }

  @Override
  protected Scene createSceneForEdit(String strStageUID,
      ASetupPane<?> pnlSetup,
      OkCancelListener listenerOC)
  {
    // The cast narrows the setup pane to the IVersionModel type that createEditScene takes.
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
    // we need to have a unique window title, so switch
    return true;
  }

  /**
   * Drops any earlier title binding, then recomputes the title whenever the setup pane's title
   * changes, e.g. "Server A" shows "Cargo - Server A".
   */
  @Override
  protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
  {
    stage.titleProperty().unbind();
    stage.titleProperty()
        .bind(Bindings.createStringBinding(() ->
        {
          return new StringBuilder("Cargo") //$NON-NLS-1$
              .append(" - ") //$NON-NLS-1$
              .append(pnlSetup.windowTitleProperty().get())
              .toString();
        }, pnlSetup.windowTitleProperty()));
  }
}
