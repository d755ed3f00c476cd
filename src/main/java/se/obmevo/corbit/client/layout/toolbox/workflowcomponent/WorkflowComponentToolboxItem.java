/*
 * A toolbox item for one input node of a workflow component's setup pane, with a help button. The
 * constructor listens for human-text changes on the node's layout model and stamps that model with
 * the VIID of the setup pane's original data model. It then sets the data, whose listener names
 * the item after the input node's text. New layout models are produced by copying the node's
 * layout model.
 */
package se.obmevo.corbit.client.layout.toolbox.workflowcomponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;

import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.corbit.client.layout.toolbox.AToolboxItem;
import se.obmevo.corbit.client.workflow.WorkflowExportDialog;
import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;

/**
 * Implements a workflow component toolbox item that contains a layout component
 */
public class WorkflowComponentToolboxItem extends AToolboxItem {

	private ObjectProperty<TransferableInputNode> mpropData;
	private Button mbtnShowHelp;

	/**
	 * Constructor
	 * 
	 * @param data
	 *            the data object
	 */
	public WorkflowComponentToolboxItem(TransferableInputNode data) {
		super();
		// The listener goes on the node's layout model and updates this item's text whenever
		// componentHumanText changes.
		data.getLayoutComponent().getLayoutModel().addPropertyChangeListener("componentHumanText", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				WorkflowComponentToolboxItem.this.textProperty().set(evt.getNewValue().toString());
			} // propertyChange
		});
		this.getChildren().add(this.getButtonShowHelp());
		// Requires the setup pane's original data model to be a TransferContainer, whose VIID the
		// layout model then carries.
		data.getLayoutComponent().getLayoutModel().setDataModelVIID(((TransferContainer) data.getSetupPane().getOriginalDataModel()).getVIID());
		this.dataProperty().set(data);
	}

	/**
	 * Creates a new layout component model
	 */
	@Override
	protected ILayoutComponentModel createLayoutComponentModel() {
		try {
			// Returns a copy of the node's layout model; on IllegalArgumentException or
			// SecurityException the stack trace is printed and null is returned.
			return this.dataProperty().get().getLayoutComponent().getLayoutModel().copyLayoutModel();
		} catch (IllegalArgumentException eExp) {
			eExp.printStackTrace();
			return null;
		} catch (SecurityException eExp) {
			eExp.printStackTrace();
			return null;
		}
	}

	/** Returns the data property */
	public ObjectProperty<TransferableInputNode> dataProperty() {
		if (this.mpropData == null) {
			this.mpropData = new SimpleObjectProperty<TransferableInputNode>(this, "data");
			this.mpropData.addListener((o, oldV, newV) -> {
				// The label text is unbound first because a bound property cannot be set, and null
				// data leaves the previous name shown.
				this.getLabelName().textProperty().unbind();

				if (newV != null) {
					this.getLabelName().setText(newV.getInputNode().getText());
				}
			});
		}
		return this.mpropData;
	}

	/**
	 * Returns the button that shows the help page for the component
	 * 
	 * @return the button
	 */
	private Button getButtonShowHelp() {
		if (this.mbtnShowHelp == null) {
			this.mbtnShowHelp = new RoundButton(16.0f);
			this.mbtnShowHelp.setGraphic(LFXUtil.createCircleIconPane(16, 12, "info"));

			// The help pane is shown only while the button is held: pressing highlights this
			// node's input reference in its setup pane, found by pane UID and input reference UID,
			// and releasing hides it again.
			this.mbtnShowHelp.setOnMousePressed((evt) -> {
				WorkflowExportDialog.highlightAndShowHelpPane(this.dataProperty().get().getSetupPane().getPaneUID(), this.dataProperty().get().getInputNode().getInputReferenceUID(), this.mbtnShowHelp);
			});
			this.mbtnShowHelp.setOnMouseReleased((evt) -> {
				WorkflowExportDialog.hideHelpPane();
			});
		}
		return this.mbtnShowHelp;
	}

}
