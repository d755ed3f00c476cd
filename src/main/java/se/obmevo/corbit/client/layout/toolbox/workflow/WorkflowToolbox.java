/*
 * Lists, as toolbox items, the input nodes of the setup pane that belongs to the current workflow.
 * Setting the workflow property clears the list and searches the setup panes registered in
 * WorkflowExportDialog for one whose original data model equals the new workflow. It then adds one
 * WorkflowComponentToolboxItem for each input node of that pane. The list box and the property are
 * both created lazily on first access.
 */
package se.obmevo.corbit.client.layout.toolbox.workflow;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.corbit.client.layout.toolbox.workflowcomponent.WorkflowComponentToolboxItem;
import se.obmevo.corbit.client.workflow.WorkflowExportDialog;
import se.obmevo.corbit.client.workflow.WorkflowSetupPane;
import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.util.TextUtil;

/**
 * Implements the workflow toolbox
 */
public class WorkflowToolbox extends TitledPane {

	private ObjectProperty<WorkflowSetupModel> mpropWorkflow;
	private VBox mpnlList; // The pane the items are added to

	/**
	 * Constructor
	 */
	public WorkflowToolbox() {
		super();
		this.setContent(this.getPaneList());
		this.setText(TextUtil.get("workflowSetup"));
	}

	/** Returns the pane with toolbox items */
	private VBox getPaneList() {
		if (this.mpnlList == null) {
			this.mpnlList = new VBox();
		}
		return this.mpnlList;
	}

	/** Sets the workflow */
	public void setWorkflow(WorkflowSetupModel workflow) {
		// Change listeners fire only when the new value differs from the old one, so setting an
		// equal workflow again leaves the list as it is.
		this.workflowProperty().set(workflow);
	}

	/** Returns the workflow property */
	public ObjectProperty<WorkflowSetupModel> workflowProperty() {
		if (this.mpropWorkflow == null) {
			this.mpropWorkflow = new SimpleObjectProperty<WorkflowSetupModel>(this, "workflow");
			this.mpropWorkflow.addListener((o, oldV, newV) -> {
				// Clearing first means that a null workflow, or one with no matching setup pane,
				// leaves the toolbox empty instead of showing the previous workflow's items.
				this.getPaneList().getChildren().clear(); // Reset the toolbox

				if (newV != null) {
					WorkflowSetupPane pnlSetup = null;
					// The first pane whose original data model equals the workflow is used, and
					// the cast requires that pane to be a WorkflowSetupPane.
					for (ACorbitTransferableSetupPane<? extends TransferContainer> pnlTmp : WorkflowExportDialog.setupPanes()) {
						if (newV.equals(pnlTmp.getOriginalDataModel())) {
							pnlSetup = (WorkflowSetupPane) pnlTmp;
							break;
						}
					}
					if (pnlSetup != null) {
						for (TransferableInputNode data : pnlSetup.getInputData()) {
							this.getPaneList().getChildren().add(new WorkflowComponentToolboxItem(data));
						}
					}
				}
			});
		}
		return this.mpropWorkflow;
	}

}
