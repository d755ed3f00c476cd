/*
 * Builds the editor in which an export wizard is laid out. The page tab pane sits in the centre, a
 * tab pane with a toolbox accordion and a component tree sits at the right, and a detail pane sits
 * at the bottom. Setting the wizard binds the tree root to the wizard's layout root and registers
 * a bean listener for "currentSelection". That listener feeds currentSelectionProperty, which
 * passes the selected layout component on to the detail pane. Components found on the workflow map
 * are then added to the accordion as toolboxes, ordered by category.
 */
package se.obmevo.corbit.client.workflow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Accordion;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.corbit.client.layout.toolbox.general.WorkflowGeneralToolbox;
import se.obmevo.corbit.client.layout.toolbox.workflow.WorkflowToolbox;
import se.obmevo.corbit.client.layout.toolbox.workflowcomponent.WorkflowComponentToolbox;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.util.CorbitWorkflowMapUtil;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.fx.LBorderPane;
import se.obmevo.util.TextUtil;

/**
 * Entry point for pages to define transfer of dependencies.
 *
 */
public class WorkflowExportWizardPane extends StackPane {

	/**
	 * Bean-style bridge from the layout root's "currentSelection" events to
	 * currentSelectionProperty; created once and reused.
	 */
	private PropertyChangeListener mlistenerSelection;
	private LBorderPane mpnlContent;

	private WorkflowExportLayoutTabPane mtabPage;
	private TabPane mtabComponent;
	private WorkflowToolbox mtoolbarWorkflow;
	private Accordion maccComponent;
	private WorkflowExportWizardComponentTree mtreeComponent;
	private WorkfflowExportWizardDetailPane mpnlDetail;
	private ObjectProperty<WorkflowTransferWizard> mpropWizard;
	private ObjectProperty<ILayoutComponentModel> mpropCurrentSelection;


	/**
	 * Constructs a new pane for building export wizards for exports of
	 * <em>workflows</em> or <em>workflow components</em>.
	 * 
	 * @param wizard
	 */
	public WorkflowExportWizardPane(WorkflowTransferWizard wizard) {
		super();
		getStyleClass().add("export-guide");
		// Setting the wizard runs the wizardProperty listener, which wires the component tree and
		// selection forwarding to this wizard's layout root.
		wizardProperty().set(wizard);
		getChildren().add(getPaneContent());
		// Gives each component taken from the workflow map a toolbox in the accordion.
		componentsAdded(CorbitWorkflowMapUtil.getMapComponents(wizard.getWorkflow().getWorkflowMap(), null));
	}

	
	private void componentsAdded(final List<? extends IWComponentModel> lstData) {
		// The insert index keeps its value between loop iterations; the two boundaries mark the
		// end of the source block and the end of the filter block.
		int iInsertIndex = 0;
		int iSourceLastIndex = 0;
		int iFilterLastIndex = 0;

		/*
		 * determines position for added toolboxes
		 */
		for (TitledPane pnl : getPaneComponentList().getPanes()) {
			if(pnl instanceof WorkflowComponentToolbox){
				if(((WorkflowComponentToolbox)pnl).getData().getCategory() == WorkflowComponentCategoryType.SOURCE){
					iSourceLastIndex++;
					iFilterLastIndex++;
				}else if(((WorkflowComponentToolbox)pnl).getData().getCategory() == WorkflowComponentCategoryType.FILTER){
					iFilterLastIndex++;
				}
			}else{ //general toolbox
				iSourceLastIndex++;
				iFilterLastIndex++;
			}
		}
		// Worked example starting from [general, workflow] and adding S, F, S: S goes to 2
		// (boundaries 3/3), F goes to 3 (filter 4), and the second S goes to 3 (boundaries 4/5).
		// The result is [general, workflow, S, S, F].
		for (IWComponentModel data : lstData) {
			switch (data.getCategory()) {
			case ACTION:
				// Actions are appended after every existing pane, so they always trail sources and
				// filters.
				iInsertIndex = getPaneComponentList().getPanes().size();
				break;
			case ERROR:
			case UNDEFINED:
				// A negative index means no toolbox is added for error or undefined components.
				iInsertIndex = -1;
				break;
			case FILTER:
				iInsertIndex = iFilterLastIndex;
				iFilterLastIndex++;
				break;
			case SOURCE:
				iInsertIndex = iSourceLastIndex;
				iSourceLastIndex++;
				// A source inserted before the filter block pushes every filter one place down, so
				// the filter boundary moves too.
				iFilterLastIndex++;
				break;
			default:
				break;
			}
			if (iInsertIndex >= 0) {
				getPaneComponentList().getPanes().add(iInsertIndex, new WorkflowComponentToolbox(data));
			}
		}
	}


	private void componentsRemoved(final List<? extends IWComponentModel> lstData) {
		List<TitledPane> lstPane = new ArrayList<>();
		AWorkflowComponentSetupPane<? extends AWComponentModel> pnlSetup = null;

		// The loop runs over a copy so that panes can be removed from the live accordion list
		// during iteration.
		lstPane.addAll(getPaneComponentList().getPanes());
		for (TitledPane pnl : lstPane) {
			if ((pnl instanceof WorkflowComponentToolbox)) {
				if (lstData.contains(((WorkflowComponentToolbox)pnl).getData())) {
					getPaneComponentList().getPanes().remove(pnl);
				}
			}
		}
		// For components that have a setup pane, every transferable input node is removed from the
		// wizard by its layout component ID. Components without a setup pane are skipped.
		for (IWComponentModel cmp : lstData) {
			pnlSetup = (AWorkflowComponentSetupPane<? extends AWComponentModel>)CorbitClientUtil.getWComponentManager().getSetupPaneForModel(cmp);
			if (pnlSetup != null) {
				for (TransferableInputNode data : pnlSetup.getInputData()) {
					getWizard().removeComponentWithID(data.getLayoutComponent().getLayoutModel().getComponentID());
				}
			}
		}
		lstPane = null;
	}


	/**
	 * Returns the currently selected layout component in the wizard.
	 * 
	 * @return the currently selected layout component in the wizard.
	 */
	public ObjectProperty<ILayoutComponentModel> currentSelectionProperty() {
		if (mpropCurrentSelection == null) {
			mpropCurrentSelection = new SimpleObjectProperty<>(this, "current selection");
			// A null selection clears the detail pane, and any other value shows that model's
			// layout component.
			mpropCurrentSelection.addListener((observable, oldValue, newValue) -> {
				getPaneDetailInformation().setLayoutComponent(newValue == null ? null : newValue.getLayoutComponent());
			});
		}
		return mpropCurrentSelection;
	}


	/**
	 * Returns the same instance on every call, so removePropertyChangeListener on the old layout
	 * root matches the object that was added.
	 */
	private PropertyChangeListener getListenerCurrentSelection() {
		if (mlistenerSelection == null) {
			mlistenerSelection = new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The event's new value is cast straight to a layout component model and
					// pushed into the FX property.
					currentSelectionProperty().set((ILayoutComponentModel)evt.getNewValue());
				}

			};
		}
		return mlistenerSelection;
	}


	private Accordion getPaneComponentList() {
		if (maccComponent == null) {
			maccComponent = new Accordion();
			maccComponent.getStyleClass().add("component-list");
			// These two panes are the leading, non-component panes that componentsAdded counts
			// before inserting sources.
			maccComponent.getPanes().add(new WorkflowGeneralToolbox());
			maccComponent.getPanes().add(getWorkflowToolbar());
		}
		return maccComponent;
	}


	private LBorderPane getPaneContent() {
		if (mpnlContent == null) {
			mpnlContent = new LBorderPane();
			mpnlContent.getStyleClass().add("content");
			mpnlContent.setCenter(getTabPage());
			mpnlContent.setRight(getTabComponent());
			mpnlContent.setBottom(getPaneDetailInformation());
		}
		return mpnlContent;
	}


	private WorkfflowExportWizardDetailPane getPaneDetailInformation() {
		if (mpnlDetail == null) {
			mpnlDetail = new WorkfflowExportWizardDetailPane();
		}
		return mpnlDetail;
	}


	private TabPane getTabComponent() {
		if (mtabComponent == null) {
			mtabComponent = new TabPane();
			Tab tabToolbox = new Tab(TextUtil.get("layoutBuildingComponents"), getPaneComponentList());
			tabToolbox.setClosable(false);
			mtabComponent.getTabs().add(tabToolbox);
			// The tree reuses the instance that the wizard listener binds, so it shows the
			// wizard's current layout root.
			Tab tabTree = new Tab(TextUtil.get("layoutComponentTree"), getTreeComponent());
			tabTree.setClosable(false);
			mtabComponent.getTabs().add(tabTree);
		}
		return mtabComponent;
	}


	private WorkflowExportLayoutTabPane getTabPage() {
		if (mtabPage == null) {
			mtabPage = new WorkflowExportLayoutTabPane();
			// The binding makes the page tab pane follow every later change of the wizard.
			mtabPage.wizardProperty().bind(wizardProperty());
			mtabPage.getStyleClass().add("layout-page");
		}
		return mtabPage;
	}


	private WorkflowExportWizardComponentTree getTreeComponent() {
		if (mtreeComponent == null) {
			mtreeComponent = new WorkflowExportWizardComponentTree();
		}
		return mtreeComponent;
	}

	/**
	 * Returns the set workflow transfer wizard.
	 * 
	 * @return the set workflow transfer wizard.
	 */
	public WorkflowTransferWizard getWizard() {
		return wizardProperty().get();
	}


	private WorkflowToolbox getWorkflowToolbar() {
		if (mtoolbarWorkflow == null) {
			mtoolbarWorkflow = new WorkflowToolbox();
		}
		return mtoolbarWorkflow;
	}


	/**
	 * Returns the bean property representing the transfer wizard interface
	 * related to a specific {@link WorkflowSetupModel workflow}.
	 * 
	 * @return the bean property representing the transfer wizard interface
	 *         related to a specific {@link WorkflowSetupModel workflow}.
	 */
	public ObjectProperty<WorkflowTransferWizard> wizardProperty() {
		if (mpropWizard == null) {
			mpropWizard = new SimpleObjectProperty<>(this, "wizard");
			mpropWizard.addListener((observable, oldValue, newValue) -> {
				if (oldValue != null) {
					// Detaches the forwarding listener from the previous wizard's layout root so
					// that old selections stop reaching the detail pane.
					oldValue.layoutRootProperty().get().removePropertyChangeListener("currentSelection", getListenerCurrentSelection());
				}
				// Unbinding first means a null wizard leaves the tree root no longer tied to the
				// previous layout root.
				getTreeComponent().getTreeRoot().valueProperty().unbind();
				getWorkflowToolbar().setWorkflow(newValue == null ? null : newValue.getWorkflow());
				if (newValue != null) {
					getTreeComponent().getTreeRoot().valueProperty().bind(newValue.layoutRootProperty());
					// The listener is attached to the layout root object held at this moment.
					newValue.layoutRootProperty().get().addPropertyChangeListener("currentSelection", getListenerCurrentSelection());
				}
			});
		}
		return mpropWizard;
	}

}
