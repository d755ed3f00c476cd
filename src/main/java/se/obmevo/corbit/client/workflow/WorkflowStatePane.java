/*
 * Shows six live counters for one workflow model in a single row: queued, suspended, processing,
 * handled ok, handled error and handled ignored. setWorkflow attaches a model, and the pane then
 * receives its property change events, maps each property name to one counter and writes the new
 * value into that label on the FX application thread through Platform.runLater. Every counter
 * except processing is a TransitionLabel that plays a short scale pulse when its text changes,
 * while the processing icon spins as long as the workflow runs and its count is a nonzero number.
 * Labels and transitions are built lazily and refer to each other, and all labels share one static
 * width property.
 */
package se.obmevo.corbit.client.workflow;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TransitionLabel;
import se.obmevo.util.TextUtil;

public class WorkflowStatePane extends HBox {
	/**
	 * Each pulse grows to SCALE_FACTOR over this many milliseconds and then shrinks back, so with
	 * two cycles one pulse lasts about 240 ms.
	 */
	private static long SCALE_DURATION = 120;
	/**
	 * Target scale for both X and Y, so at the peak of a pulse a counter is drawn at 120 percent
	 * of its size.
	 */
	private static double SCALE_FACTOR = 1.2;

	/**
	 * Holds the attached workflow; its change listener moves the model listener from the old value
	 * to the new one. Always reached through workflowProperty, which creates it on first use.
	 */
	private ObjectProperty<LiveWorkflowModel> mpropWorkflow;

	private TransitionLabel mlblQueue;
	private ScaleTransition mtransitionQueue;

	private TransitionLabel mlblSuspended;
	private ScaleTransition mtransitionSuspended;

	private Label mlblProcessing;

	private TransitionLabel mlblOk;
	private ScaleTransition mtransitionOk;

	private TransitionLabel mlblIgnored;
	private ScaleTransition mtransitionIgnored;

	private TransitionLabel mlblError;
	private ScaleTransition mtransitionError;

	/**
	 * Spins the processing icon node rather than the whole label; started and stopped only by
	 * updateProcessingAnimation.
	 */
	private RotateTransition mtransitionProcessing;

	// Used for setting label width so they are of equal width
	public static DoubleProperty mpropCommonWidth;

	/**
	 * Cached so that the same listener instance added to a workflow can later be removed from it
	 * by identity.
	 */
	private transient PropertyChangeListener mlistenerWorkflowChange;

	/**
	 * Calling each getter here builds every label together with its transition, and the children
	 * appear in the order queue, suspended, processing, ok, error, ignored.
	 */
	public WorkflowStatePane() {
		setAlignment(Pos.CENTER_LEFT);

		getStyleClass().add("station-statistic");
		getChildren().addAll(getLabelCountQueue(), getLabelCountSuspended(), getLabelCountProcessing(),
				getLabelCountOk(), getLabelCountError(), getLabelCountIgnored());

		// The processing text is only set inside a runLater task, so this listener runs on the FX
		// thread and re-evaluates the spin each time the count changes.
		getLabelCountProcessing().textProperty().addListener((Observable observable) -> {
			updateProcessingAnimation();
		});
	}

	/**
	 * Static and shared by every pane: created at 0 on first call and afterwards only raised by
	 * the label width listeners, never lowered, so each counter in each pane keeps at least the
	 * widest width any counter has reached.
	 */
	public static DoubleProperty commonWidthProperty() {
		if (mpropCommonWidth == null) {
			mpropCommonWidth = new SimpleDoubleProperty(0);
		}

		return mpropCommonWidth;
	}

	/**
	 * The field is assigned before getTransitionError runs; that getter calls back into this
	 * method, which then returns the label already built instead of recursing. The other
	 * TransitionLabel getters rely on the same order.
	 */
	public Label getLabelCountError() {
		if (mlblError == null) {
			mlblError = new TransitionLabel(""); // Styling for the to be shown
													// counters
			mlblError.setTextChangeTransition(getTransitionError());
			mlblError.getStyleClass().add("count-label-error");

			// The ICON to show count for
			mlblError.setGraphic(LFXUtil.createCircleIconPane(16, "icon-bordered", "error"));
			mlblError.setTooltip(new Tooltip(TextUtil.get("handledError")));

			// make label width set to common width so all counters are of same
			// width
			mlblError.minWidthProperty().bind(commonWidthProperty());
			// Raises the shared width when this label grows past it; for widths of 40 and 55 the
			// common width becomes 55, and the minWidth bindings then hold every counter at 55 or
			// wider.
			mlblError.widthProperty().addListener((observable, oldValue, newValue) -> {
				commonWidthProperty().set(Math.max(newValue.doubleValue(), commonWidthProperty().get()));
			});
		}

		return mlblError;
	}

	/**
	 * Built like the error counter, with its own pulse, icon and tooltip; its style class is
	 * count-label-timeout.
	 */
	public Label getLabelCountIgnored() {
		if (mlblIgnored == null) {
			mlblIgnored = new TransitionLabel(""); // Styling for the to be shown
													// counters
			mlblIgnored.setTextChangeTransition(getTransitionIgnored());
			mlblIgnored.getStyleClass().add("count-label-timeout");
			mlblIgnored.setGraphic(LFXUtil.createCircleIconPane(16, "icon-bordered", "ignored"));
			mlblIgnored.setTooltip(new Tooltip(TextUtil.get("handledIgnored")));

			// make label width set to common width so all counters are of same
			// width
			mlblIgnored.minWidthProperty().bind(commonWidthProperty());
			mlblIgnored.widthProperty().addListener((observable, oldValue, newValue) -> {
				commonWidthProperty().set(Math.max(newValue.doubleValue(), commonWidthProperty().get()));
			});
		}

		return mlblIgnored;
	}

	/**
	 * Same construction as the other pulsing counters, but returned as TransitionLabel rather than
	 * Label.
	 */
	public TransitionLabel getLabelCountOk() {
		if (mlblOk == null) {
			mlblOk = new TransitionLabel(""); // Styling for the to be shown
												// counters
			mlblOk.setTextChangeTransition(getTransitionOk());
			mlblOk.getStyleClass().add("count-label-ok");

			// The ICON to show count for
			mlblOk.setGraphic(LFXUtil.createCircleIconPane(16, "icon-bordered", "ok"));
			mlblOk.setTooltip(new Tooltip(TextUtil.get("handledOk")));

			// make label width set to common width so all counters are of same
			// width
			mlblOk.minWidthProperty().bind(commonWidthProperty());
			mlblOk.widthProperty().addListener((observable, oldValue, newValue) -> {
				commonWidthProperty().set(Math.max(newValue.doubleValue(), commonWidthProperty().get()));
			});
		}

		return mlblOk;
	}

	/**
	 * Plain Label with no text pulse; its graphic is the node that getTransitionProcessing
	 * rotates, so the graphic must be set here before that transition is first built.
	 */
	public Label getLabelCountProcessing() {
		if (mlblProcessing == null) {
			mlblProcessing = new Label(); // Styling for the to be shown counters
			mlblProcessing.getStyleClass().add("count-label-processing");
			mlblProcessing.setGraphic(LFXUtil.createCircleIconPane(16, "processing"));
			mlblProcessing.setTooltip(new Tooltip(TextUtil.get("processing")));

			// make label width set to common width so all counters are of same
			// width
			mlblProcessing.minWidthProperty().bind(commonWidthProperty());
			mlblProcessing.widthProperty().addListener((observable, oldValue, newValue) -> {
				commonWidthProperty().set(Math.max(newValue.doubleValue(), commonWidthProperty().get()));
			});
		}

		return mlblProcessing;
	}

	/**
	 * Queue counter, built like the others but with a plain circle icon without the bordered
	 * style.
	 */
	public Label getLabelCountQueue() {
		if (mlblQueue == null) {
			mlblQueue = new TransitionLabel(""); // Styling for the to be shown
													// counters
			mlblQueue.setTextChangeTransition(getTransitionQueue());
			mlblQueue.getStyleClass().add("count-label-queue");
			mlblQueue.setGraphic(LFXUtil.createCircleIconPane(16, "queue"));
			mlblQueue.setTooltip(new Tooltip(TextUtil.get("queue")));

			// make label width set to common width so all counters are of same
			// width
			mlblQueue.minWidthProperty().bind(commonWidthProperty());
			mlblQueue.widthProperty().addListener((observable, oldValue, newValue) -> {
				commonWidthProperty().set(Math.max(newValue.doubleValue(), commonWidthProperty().get()));
			});
		}

		return mlblQueue;
	}

	public Label getLabelCountSuspended() {
		if (mlblSuspended == null) {
			mlblSuspended = new TransitionLabel(""); // Styling for the to be
														// shown counters
			mlblSuspended.setTextChangeTransition(getTransitionSuspended());
			mlblSuspended.getStyleClass().add("count-label-suspended");
			mlblSuspended.setGraphic(LFXUtil.createCircleIconPane(16, "suspended"));
			mlblSuspended.setTooltip(new Tooltip(TextUtil.get("suspended")));

			// The text is black only when the count reads exactly "0" and red for any other text,
			// including "?" while no workflow is attached.
			mlblSuspended.textFillProperty()
					.bind(Bindings.createObjectBinding(() -> LFXUtil.convertColor(
							getLabelCountSuspended().getText().equals("0") ? Color.black : Color.red),
							mlblSuspended.textProperty()));

			// Keeps icon and style in step with the count: on "0" the icon is reset without the
			// red variant and label-error is removed; otherwise the icon turns red and label-error
			// is added only if absent, so repeated changes never add it twice.
			mlblSuspended.textProperty().addListener((observable, oldValue, newValue) -> {
				LFXUtil.resetIconPane((StackPane) getLabelCountSuspended().getGraphic(), "suspended",
						getLabelCountSuspended().getText().equals("0") ? "" : "red");

				if (getLabelCountSuspended().getText().equals("0")) {
					getLabelCountSuspended().getStyleClass().remove("label-error");
				} else if (!getLabelCountSuspended().getStyleClass().contains("label-error")) {
					getLabelCountSuspended().getStyleClass().add("label-error");
				}
			});

			// make label width set to common width so all counters are of same
			// width
			mlblSuspended.minWidthProperty().bind(commonWidthProperty());
			mlblSuspended.widthProperty().addListener((observable, oldValue, newValue) -> {
				commonWidthProperty().set(Math.max(newValue.doubleValue(), commonWidthProperty().get()));
			});
		}

		return mlblSuspended;
	}

	/**
	 * Built once and reused, so the instance passed to removePropertyChangeListener is the one
	 * that was added.
	 */
	private PropertyChangeListener getListenerWorkflowChange() {
		if (mlistenerWorkflowChange == null) {
			mlistenerWorkflowChange = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Maps each model property name to the counter it affects; names not listed
					// are ignored. Each update method posts its own runLater task, and
					// runningState does the same for the spin, so events may arrive on any thread.
					switch (evt.getPropertyName()) {
					case "queueCount":
						updateCountQueue();
						break;
					case "processingCount":
						updateCountProcessing();
						break;
					case "runningState":
						Platform.runLater(() -> updateProcessingAnimation());
						break;
					case "handledOkCount":
						updateCountOk();
						break;
					case "handledIgnoredCount":
						updateCountIgnored();
						break;
					case "handledErrorCount":
						updateCountError();
						break;
					case "suspensionCount":
						updateCountSuspended();
						break;
					}
				}
			};
		}

		return mlistenerWorkflowChange;
	}

	/**
	 * Pulses the error counter; built on first use and bound to the label returned by
	 * getLabelCountError.
	 */
	protected ScaleTransition getTransitionError() {
		if (mtransitionError == null) {
			mtransitionError = new ScaleTransition(Duration.millis(SCALE_DURATION), getLabelCountError());
			mtransitionError.setToX(SCALE_FACTOR);
			mtransitionError.setToY(SCALE_FACTOR);
			// X and Y only: a scale in Z makes the transform 3D, which the software renderer draws
			// without the label's place in the row.
			// Two cycles with auto-reverse make one out-and-back pulse rather than leaving the
			// label enlarged.
			mtransitionError.setCycleCount(2);
			mtransitionError.setAutoReverse(true);
		}

		return mtransitionError;
	}

	/**
	 * Same pulse as the error counter, applied to the ignored label.
	 */
	protected ScaleTransition getTransitionIgnored() {
		if (mtransitionIgnored == null) {
			mtransitionIgnored = new ScaleTransition(Duration.millis(SCALE_DURATION), getLabelCountIgnored());
			mtransitionIgnored.setToX(SCALE_FACTOR);
			mtransitionIgnored.setToY(SCALE_FACTOR);
			mtransitionIgnored.setCycleCount(2);
			mtransitionIgnored.setAutoReverse(true);
		}

		return mtransitionIgnored;
	}

	/**
	 * Same pulse as the error counter, applied to the ok label.
	 */
	protected ScaleTransition getTransitionOk() {
		if (mtransitionOk == null) {
			mtransitionOk = new ScaleTransition(Duration.millis(SCALE_DURATION), getLabelCountOk());
			mtransitionOk.setToX(SCALE_FACTOR);
			mtransitionOk.setToY(SCALE_FACTOR);
			mtransitionOk.setCycleCount(2);
			mtransitionOk.setAutoReverse(true);
		}

		return mtransitionOk;
	}

	/**
	 * One full turn per second from 0 to 360 degrees, repeated until updateProcessingAnimation
	 * stops it.
	 */
	protected RotateTransition getTransitionProcessing() {
		if (mtransitionProcessing == null) {
			mtransitionProcessing = new RotateTransition(Duration.millis(1000), getLabelCountProcessing().getGraphic());
			mtransitionProcessing.setFromAngle(0);
			mtransitionProcessing.setToAngle(360);
			mtransitionProcessing.setCycleCount(RotateTransition.INDEFINITE);
		}

		return mtransitionProcessing;
	}

	/**
	 * Same pulse as the error counter, applied to the queue label.
	 */
	protected ScaleTransition getTransitionQueue() {
		if (mtransitionQueue == null) {
			mtransitionQueue = new ScaleTransition(Duration.millis(SCALE_DURATION), getLabelCountQueue());
			mtransitionQueue.setToX(SCALE_FACTOR);
			mtransitionQueue.setToY(SCALE_FACTOR);
			mtransitionQueue.setCycleCount(2);
			mtransitionQueue.setAutoReverse(true);
		}

		return mtransitionQueue;
	}

	/**
	 * Same pulse as the error counter, applied to the suspended label.
	 */
	protected ScaleTransition getTransitionSuspended() {
		if (mtransitionSuspended == null) {
			mtransitionSuspended = new ScaleTransition(Duration.millis(SCALE_DURATION), getLabelCountSuspended());
			mtransitionSuspended.setToX(SCALE_FACTOR);
			mtransitionSuspended.setToY(SCALE_FACTOR);
			mtransitionSuspended.setCycleCount(2);
			mtransitionSuspended.setAutoReverse(true);
		}

		return mtransitionSuspended;
	}

	/**
	 * Passing null detaches the current workflow and sets every counter to "?".
	 */
	public void setWorkflow(LiveWorkflowModel workflow) {
		workflowProperty().set(workflow);
	}

	private ObjectProperty<LiveWorkflowModel> workflowProperty() {
		if (mpropWorkflow == null) {
			mpropWorkflow = new SimpleObjectProperty<>(this, "workflow");
			// Removing from the old model before adding to the new one keeps this pane subscribed
			// to at most one workflow through its listener. All six counters are then refreshed so
			// they show the new model's values at once instead of waiting for its next change
			// events.
			mpropWorkflow.addListener((observable, oldValue, newValue) -> {
				if (oldValue != null) {
					oldValue.removePropertyChangeListener(getListenerWorkflowChange());
				}

				if (newValue != null) {
					newValue.addPropertyChangeListener(getListenerWorkflowChange());
				}

				updateCountError();
				updateCountIgnored();
				updateCountOk();
				updateCountProcessing();
				updateCountQueue();
				updateCountSuspended();
			});
		}

		return mpropWorkflow;
	}

	/**
	 * The model is read inside the runLater task, so the text reflects whichever workflow is
	 * attached when the task runs; a handled error count of 7 becomes "7", and no workflow gives
	 * "?".
	 */
	private void updateCountError() {
		Platform.runLater(() -> getLabelCountError().setText(workflowProperty().get() == null ? "?"
				: "" + workflowProperty().get().getHandledErrorCount()));
	}

	private void updateCountIgnored() {
		Platform.runLater(() -> getLabelCountIgnored().setText(workflowProperty().get() == null ? "?"
				: "" + workflowProperty().get().getHandledIgnoredCount()));
	}

	private void updateCountOk() {
		Platform.runLater(() -> getLabelCountOk().setText(
				workflowProperty().get() == null ? "?" : "" + workflowProperty().get().getHandledOkCount()));
	}

	private void updateCountProcessing() {
		Platform.runLater(() -> getLabelCountProcessing().setText(
				workflowProperty().get() == null ? "?" : "" + workflowProperty().get().getProcessingCount()));
	}

	private void updateCountQueue() {
		Platform.runLater(() -> getLabelCountQueue()
				.setText(workflowProperty().get() == null ? "?" : "" + workflowProperty().get().getQueueCount()));
	}

	private void updateCountSuspended() {
		Platform.runLater(() -> getLabelCountSuspended().setText(
				workflowProperty().get() == null ? "?" : "" + workflowProperty().get().getSuspendedCount()));
	}

	/**
	 * The icon spins only when a workflow is attached, that workflow is running and the processing
	 * text parses to a nonzero integer; text that fails to parse, such as "?", leaves the count at
	 * 0 and stops the spin.
	 */
	private void updateProcessingAnimation() {
		int iProcessing = 0;

		if (workflowProperty().get() != null && workflowProperty().get().isRunning()) {
			try {
				iProcessing = Integer.parseInt(getLabelCountProcessing().getText());
			} catch (Exception e) {
			}
		}

		// A stopped transition leaves its node at whatever angle it reached, so the icon is turned
		// back upright here; playFromStart restarts the spin from 0 degrees whenever a nonzero
		// count arrives.
		if (iProcessing == 0) {
			getTransitionProcessing().stop();
			getLabelCountProcessing().getGraphic().setRotate(0);
		} else {
			getTransitionProcessing().playFromStart();
		}
	}
}
