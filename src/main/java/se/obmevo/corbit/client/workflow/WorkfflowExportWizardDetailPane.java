/*
 * A detail pane with a breadcrumb bar on top and a setup area below that follows one selected
 * layout component. setLayoutComponent writes an observable property, and its listener calls
 * layoutComponentChanged. That method rebuilds the breadcrumb path from the component's model
 * hierarchy and swaps the setup area's content, either for the component's setup pane or for a "no
 * component selected" label. Clicking a crumb does not change the pane directly. It sets the
 * current selection on the clicked model or its layout parent, so anything watching that selection
 * drives the next setLayoutComponent call.
 */
package se.obmevo.corbit.client.workflow;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.BreadCrumbBar;

import se.obmevo.corbit.client.LayoutBreadCrumbButton;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.ILayoutContainerModel;
import se.obmevo.core.layout.LayoutUtil;
import se.obmevo.fx.LBorderPane;
import se.obmevo.util.TextUtil;

public class WorkfflowExportWizardDetailPane extends LBorderPane {
    private ObjectProperty<ILayoutComponent<? extends ILayoutComponentModel>> mpropLayoutComponent;
    private BreadCrumbBar<ILayoutComponentModel> mbarSelection;
    private StackPane mpnlSetup;
    private Label mlblEmpty;

    public WorkfflowExportWizardDetailPane() {
        super();
        getStyleClass().add("detail-pane");
        setTop(getBreadCrumbSelection());
        setCenter(getPaneSetup());
        // Setting null onto a property that already holds null fires no change, so the explicit
        // call below is what puts the empty label in place at startup.
        setLayoutComponent(null);
        layoutComponentChanged(null, null);
    }

    private BreadCrumbBar<ILayoutComponentModel> getBreadCrumbSelection() {
        if (mbarSelection == null) {
            mbarSelection = new BreadCrumbBar<ILayoutComponentModel>();
            // Auto navigation lets the bar itself trim the shown path to the clicked crumb.
            mbarSelection.setAutoNavigationEnabled(true);
            mbarSelection.setCrumbFactory((crumb) -> {
                return new LayoutBreadCrumbButton(crumb.getValue());
            });
            // Container models are tested first, so a clicked container selects itself. Any other
            // component model asks its layout parent to select it.
            mbarSelection.setOnCrumbAction((evt) -> {
                if (evt.getSelectedCrumb().getValue() instanceof ILayoutContainerModel) {
                    ((ILayoutContainerModel) evt.getSelectedCrumb().getValue()).setCurrentSelection(evt.getSelectedCrumb().getValue());
                } else if (evt.getSelectedCrumb().getValue() instanceof ILayoutComponentModel) {
                    evt.getSelectedCrumb().getValue().getLayoutParent()
                            .setCurrentSelection(evt.getSelectedCrumb().getValue());
                }
            });
        }
        return mbarSelection;
    }

    private Label getLabelEmpty() {
        if (mlblEmpty == null) {
            mlblEmpty = new Label();
            mlblEmpty.getStyleClass().add("label-alert");
            mlblEmpty.setText(TextUtil.get("noComponentSelected"));
        }
        return mlblEmpty;
    }

    public ILayoutComponent<? extends ILayoutComponentModel> getLayoutComponent() {
        return layoutComponentProperty().get();
    }

    private StackPane getPaneSetup() {
        if (mpnlSetup == null) {
            mpnlSetup = new StackPane();
            mpnlSetup.getStyleClass().add("setup-container");
        }
        return mpnlSetup;
    }

    /**
     * The bar and the setup area are both rebuilt from newV alone; oldV is not used. A null newV
     * clears the breadcrumb and shows the empty label.
     */
    protected void layoutComponentChanged(ILayoutComponent<? extends ILayoutComponentModel> oldV,
            ILayoutComponent<? extends ILayoutComponentModel> newV) {

        List<ILayoutComponentModel> lst = newV == null ? null : LayoutUtil.getHierarchyFromRoot(newV.getLayoutModel());

        if (lst != null) {
            // Drops the first entry of the hierarchy list, so that model gets no crumb of its own.
            lst.remove(0);
        }

        // BreadCrumbBar.buildTreeModel chains the models into tree items and returns the deepest
        // one. Selecting it shows the whole path, for example Grid > GridCell > TextField for a
        // text field two levels down.
        getBreadCrumbSelection()
                .setSelectedCrumb(lst == null ? null : BreadCrumbBar.buildTreeModel(lst.toArray(new ILayoutComponentModel[0])));

        // Clearing first keeps the stack pane at exactly one child, so an old setup pane never
        // sits under the new one.
        getPaneSetup().getChildren().clear();
        if (newV == null) {
            getPaneSetup().getChildren().add(getLabelEmpty());
        } else {
            // The setup pane is cast to Node here, so the component must return a JavaFX node or
            // this line throws ClassCastException.
            getPaneSetup().getChildren().add((Node) newV.getSetupPane());
        }
    }

    /**
     * Created lazily, with the listener attached once at creation, so every later set that changes
     * the value goes through layoutComponentChanged. Setting the same component again fires no
     * change.
     */
    private ObjectProperty<ILayoutComponent<? extends ILayoutComponentModel>> layoutComponentProperty() {
        if (mpropLayoutComponent == null) {
            mpropLayoutComponent = new SimpleObjectProperty<ILayoutComponent<? extends ILayoutComponentModel>>(this,
                    "layout component");
            mpropLayoutComponent.addListener((observable, oldV, newV) -> {
                layoutComponentChanged(
                        (ILayoutComponent<? extends ILayoutComponentModel>) oldV,
                        (ILayoutComponent<? extends ILayoutComponentModel>) newV);
            });
        }
        return mpropLayoutComponent;
    }

    public void setLayoutComponent(ILayoutComponent<? extends ILayoutComponentModel> comp) {
        layoutComponentProperty().set(comp);
    }

}
