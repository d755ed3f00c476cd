/*
 * A breadcrumb button that shows one layout component model as a label, plus an info button when
 * the model has a non-empty input reference UID. Hovering the button pushes its hover state into
 * the model. The label text comes from the export dialog's input node when one is found; otherwise
 * it comes from the model's "componentHumanText" property, which a listener keeps current. The
 * child controls are built lazily by their getters, so the first call to getPaneMain creates the
 * box and puts the label in it.
 */
package se.obmevo.corbit.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import org.controlsfx.control.BreadCrumbBar;

import se.obmevo.corbit.client.workflow.WorkflowExportDialog;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;

public class LayoutBreadCrumbButton extends BreadCrumbBar.BreadCrumbButton {
	private ObjectProperty<ILayoutComponentModel> mpropLayoutModel;
	private HBox mpnlMain;
	private Label mlbl;
	private Button mbtnShowHelp;

	public LayoutBreadCrumbButton(ILayoutComponentModel mod) {
		// The text passed to super is empty because the visible text lives in the label, which is
		// set as the graphic.
		super("");

		// The model must be stored before the hover listener and the dialog lookup below, since
		// both read it through getLayoutModel.
		setLayoutModel(mod);

		setFocusTraversable(false);

		hoverProperty().addListener((ObservableValue<? extends Boolean> o, Boolean oldV, Boolean newV) -> {
			if (getLayoutModel() != null)
				getLayoutModel().setHoverState(newV);
		});

		// Add components.
		setGraphic(getPaneMain());

		// The info button is added after the label, so it appears to the label's right, spaced 8
		// pixels apart.
		if ((mod != null) && !mod.getInputReferenceUID().isEmpty())
			getPaneMain().getChildren().add(getButtonShowHelp());

		// Use the input node's text from the dialog, if there is one.
		InputNode node = mod == null ? null : WorkflowExportDialog.getInputNode(getLayoutModel().getInputPaneUID(), getLayoutModel().getInputReferenceUID());

		// Text from the dialog's input node wins and is never updated afterwards. Otherwise the
		// label shows the componentHumanText and follows its changes.
		if (node != null)
			getLabel().setText(node.getText());
		else if (mod != null) {
			getLabel().setText(mod.getModelProperty("componentHumanText", ""));
			mod.addPropertyChangeListener("componentHumanText", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Runs on every componentHumanText change and is not removed anywhere here, so
					// it stays attached to the model passed to the constructor.
					getLabel().setText(evt.getNewValue().toString());
				}
			});
		}
	}

	private Button getButtonShowHelp() {
		if (mbtnShowHelp == null) {
			mbtnShowHelp = new RoundButton(16);
			mbtnShowHelp.setGraphic(LFXUtil.createCircleIconPane(16, 12, "info"));

			// The help pane is shown only while the mouse is held down: a press highlights and
			// shows it for the model's pane and reference UIDs, and the release hides it.
			mbtnShowHelp.setOnMousePressed((MouseEvent evt) -> {
				WorkflowExportDialog.highlightAndShowHelpPane(getLayoutModel().getInputPaneUID(), getLayoutModel().getInputReferenceUID(), mbtnShowHelp);
			});

			mbtnShowHelp.setOnMouseReleased((MouseEvent evt) -> {
				WorkflowExportDialog.hideHelpPane();
			});
		}

		return (mbtnShowHelp);
	}

	public Label getLabel() {
		if (mlbl == null)
			mlbl = new Label();

		return (mlbl);
	}

	public ILayoutComponentModel getLayoutModel() {
		return (layoutModelProperty().get());
	}

	public HBox getPaneMain() {
		if (mpnlMain == null) {
			mpnlMain = new HBox();
			mpnlMain.setSpacing(8);
			mpnlMain.getStyleClass().add("layout-breadcrumb-button");
			mpnlMain.getChildren().add(getLabel());
		}

		return (mpnlMain);
	}

	/**
	 * The property is created lazily, with this button as its bean and "layout model" as its name.
	 */
	private ObjectProperty<ILayoutComponentModel> layoutModelProperty() {
		if (mpropLayoutModel == null)
			mpropLayoutModel = new SimpleObjectProperty<ILayoutComponentModel>(this, "layout model");

		return (mpropLayoutModel);
	}

	public void setLayoutModel(ILayoutComponentModel mod) {
		layoutModelProperty().set(mod);
	}
}
