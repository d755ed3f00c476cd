/*
 * Shows one workflow component as a titled pane whose title, icon and style class follow the
 * component model, and whose content lists toolbox items for the component's input data. Setting
 * the data property moves the name listener from the old model to the new one and looks up the
 * component's setup pane through the component manager. It then hands the model to that pane,
 * registers the pane in WorkflowExportDialog's shared setup pane collection and makes it the shown
 * setup pane. That last step triggers a second listener, which rebuilds the item list from the
 * pane's input nodes.
 */
package se.obmevo.corbit.client.layout.toolbox.workflowcomponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.corbit.client.workflow.WorkflowExportDialog;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.fx.LFXUtil;

/**
 * Implements the toolbox pane
 */
public class WorkflowComponentToolbox extends TitledPane {

	/**
	 * Created once and reused, so that the same instance can be removed from an old model when the
	 * data changes.
	 */
	private PropertyChangeListener mlistenerName;
	private ObjectProperty<IWComponentModel> mpropData;
	private ObjectProperty<AWorkflowComponentSetupPane<? extends AWComponentModel>> mpropSetupPane;
	private StackPane mpnlGraphic;
	private VBox mpnlList;

	/**
	 * Constructor
	 */
	public WorkflowComponentToolbox(IWComponentModel data) {
		super();
		this.setMaxWidth(Double.MAX_VALUE);
		this.setGraphic(this.getPaneGraphic());
		// Setting the data here fires the data listener, which fills the title, icon and item list
		// before the content is attached below.
		this.dataProperty().set(data);
		// The style class is the lowercased category name, so a category named Input adds the
		// class input.
		this.getStyleClass().add(data.getCategory().getCategory().toLowerCase());
		this.setContent(this.getPaneList());
	}

	/** Returns the data property */
	private ObjectProperty<IWComponentModel> dataProperty() {
		if (this.mpropData == null) {
			this.mpropData = new SimpleObjectProperty<IWComponentModel>(this, "data");
			this.mpropData.addListener((o, oldV, newV) -> {
				if (oldV != null) {
					// Without this removal, a replaced model would keep renaming this pane.
					oldV.removePropertyChangeListener("name", this.getListenerName());
				}

				// A bound text property cannot be set, so any binding is dropped before the title
				// is set from the new name.
				this.textProperty().unbind();
				// The icon pane gets the category and the class ID, lowercased, with dots and
				// spaces replaced by hyphens; a class ID of Foo.Bar Baz gives foo-bar-baz.
				LFXUtil.resetIconPane(this.getPaneGraphic(), "station-component-graphic",
						newV == null ? "" : newV.getCategory().getCategory().toLowerCase(),
						newV == null ? "" : newV.getClassID().toLowerCase().replaceAll("[. ]", "-"));

				AWorkflowComponentSetupPane<? extends AWComponentModel> pnlSetup = null;
				if (newV != null) {
					newV.addPropertyChangeListener("name", this.getListenerName());
					this.textProperty().set(newV.getName());
					pnlSetup = (AWorkflowComponentSetupPane<? extends AWComponentModel>) CorbitClientUtil.getWComponentManager().getSetupPaneForModel(newV);
				}
				pnlSetup.setDataModel(this.getData());
				// Registering the pane here lets WorkflowToolbox find it later by its original
				// data model.
				WorkflowExportDialog.setupPanes().add(pnlSetup);
				this.setSetupPane(pnlSetup);
			});
		}
		return this.mpropData;
	}

	/**
	 * Returns the data object of this pane
	 * 
	 * @return the data object
	 */
	public IWComponentModel getData() {
		return this.dataProperty().get();
	}

	/**
	 * Returns the listener for the data model
	 * 
	 * @return the listener
	 */
	private PropertyChangeListener getListenerName() {
		if (this.mlistenerName == null) {
			this.mlistenerName = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Keeps the title in step with later name changes of the model.
					WorkflowComponentToolbox.this.textProperty().set(evt.getNewValue().toString());
				}
			};
		}
		return this.mlistenerName;
	}

	/** Returns the pane with the graphic */
	protected StackPane getPaneGraphic() {
		if (this.mpnlGraphic == null) {
			this.mpnlGraphic = LFXUtil.createIconPane(20, 16, "empty");
		}
		return this.mpnlGraphic;
	}

	/** Returns the pane with toolbox items */
	private VBox getPaneList() {
		if (this.mpnlList == null) {
			this.mpnlList = new VBox();
		}
		return this.mpnlList;
	}

	/**
	 * Sets the setup pane
	 * 
	 * @param pnl
	 *            the setup pane to show
	 */
	private void setSetupPane(AWorkflowComponentSetupPane<? extends AWComponentModel> pnl) {
		this.setupPaneProperty().set(pnl);
	}

	/** Returns the property for the setup pane showed */
	private ObjectProperty<AWorkflowComponentSetupPane<? extends AWComponentModel>> setupPaneProperty() {
		if (this.mpropSetupPane == null) {
			this.mpropSetupPane = new SimpleObjectProperty<AWorkflowComponentSetupPane<? extends AWComponentModel>>(this, "setup pane");
			this.mpropSetupPane.addListener((o, oldV, newV) -> {
				// Items for a previous setup pane are removed before those of the new one are
				// added.
				this.getPaneList().getChildren().clear();

				if (newV != null) {
					for (TransferableInputNode data : newV.getInputData()) {
						this.getPaneList().getChildren().add(new WorkflowComponentToolboxItem(data));
					}
				}
			});
		}
		return this.mpropSetupPane;
	}
}
