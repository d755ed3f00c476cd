package se.obmevo.corbit.client.source;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.schedule.ScheduleSetupPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.ASourceSetupPane;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

/**
 * The pane implementation that will control the regular (recurring or one-time)
 * schedule tasks for the source scan.
 */
public class RegularScanSetupPane extends ASourceScanSetupPane {

	/**
	 * The toggle to switch between enabling automated scan or the scheduled
	 * scanning with the {@link #mpnlSchedule schedule setup pane}.
	 */
	private BToggleSwitch mtoggleAutomated;

	/**
	 * The grid pane to contain the manual setup containers.
	 */
	private GridPane mpnlManual;

	/**
	 * The VBox to contain the {@link #mpnlManual manual setup grid panel} so it
	 * can be easily hidden/shown in the overall grid panel.
	 */
	private VBox mpnlManualContainer;

	/**
	 * The label that describes the functionality of the safety margin setting.
	 */
	private Label mlblSafetyMargin;

	/**
	 * This will be the container for the safety margin field, so these
	 * components can be easily hidden/shown.
	 */
	private HBox mpnlSafetyMargin;

	/**
	 * The text field with the safety margin value.
	 */
	private CustomTextField mtfSafetyMargin;

	/**
	 * The label that describes the numeric value.
	 */
	private Label mlblSafetyMarginUnit;

	/**
	 * The toggle that switches between scan at source activation on/off.
	 */
	private BToggleSwitch mtoggleScanAtActivation;

	/**
	 * Switch to control whether to show the automated setting option.
	 */
	private BooleanProperty mpropShowAutomatedOption;

	/**
	 * Switch to control whether to show "safety margin" setting option.
	 */
	private BooleanProperty mpropShowSafetyMargin;

	/**
	 * The default manual schedule task to use if no task is currently active.
	 */
	private ObjectProperty<ScheduleTask> mpropDefaultManualScheduleTask;

	/**
	 * The default manual interval to use if no task is currently active.
	 */
	private IntegerProperty mpropDefaultManualInterval;

	/**
	 * The pane that controls the schedule information.
	 */
	private ScheduleSetupPane mpnlSchedule;

	/**
	 * Construct a new instance of {@link RegularScanSetupPane}.
	 * 
	 * @param pnl
	 *            The {@link ASourceSetupPane source setup pane} this scan
	 *            setup pane belongs to.
	 */
	public RegularScanSetupPane(ASourceSetupPane pnl) {
		// The super constructor already calls fillContent, which creates the lazy members. The
		// fields of this class have no initializers, so those members survive after super returns.
		// An explicit "= null" would wipe them.
		super(pnl);
		// - Add a binding to reliably update the description text property to a
		// value that reflects the currently active scan task.
		this.descriptionProperty().bind(
				Bindings.createStringBinding(
						() -> {
							// The automated text is shown only when the option is visible and the
							// toggle is on. Otherwise the text comes from the schedule of the
							// model being edited. The value is recomputed only when the schedule
							// change time or the toggle state changes.
							return ((showAutomatedProperty().get() && getToggleAutomated()
									.isSelected()) ? TextUtil
									.get("automatedScan")
									: CorbitClientUtil
											.getScheduleText(getEditingDataModel()));
						},
						getPaneSchedule().latestChangeTimeProperty(),
						getToggleAutomated().selectedProperty()));
	}

	/** {@inheritDoc} */
	protected void clearImpl() {
		// The automated toggle is forced on only while that option is shown. The safety margin
		// text is in seconds.
		if (showAutomatedProperty().get()) {
			getToggleAutomated().setSelected(true);
		}
		getToggleScanAtActivation().setSelected(true);
		getTextFieldSafetyMargin().setText("1");
	}

	/** {@inheritDoc} */
	@Override
	protected void dataModelChanged(ScheduleModel model) {
		// The toggle is on only for an AUTOMATED task. A null model turns it off.
		if (showAutomatedProperty().get()) {
			getToggleAutomated().setSelected(
					model != null
							&& model.getScheduleTask() == ScheduleTask.AUTOMATED);
		}
		// The margin is kept in milliseconds but shown in whole seconds, so 5000 shows as "5" and
		// 1500 is truncated to "1". A null model shows "5".
		getTextFieldSafetyMargin().setText(
				model == null ? "5" : ("" + (int) (model.getSafetyMargin() / 1000L)));
		getToggleScanAtActivation().setSelected(
				model == null ? false : model.isScanAtActivation());
		getPaneSchedule().setSchedule(model);
	}

	/**
	 * Call this method to get the default manual schedule interval.
	 * 
	 * @return The default manual schedule interval property.
	 */
	public IntegerProperty defaultManualIntervalProperty() {
		if (mpropDefaultManualInterval == null) {
			// Together with the SECONDLY default task, this gives an interval of 60 when no task
			// is active.
			mpropDefaultManualInterval = new SimpleIntegerProperty(this,
					"default manual schedule task", 60);
		}
		return mpropDefaultManualInterval;
	}

	/**
	 * Call this method to get the default manual schedule task.
	 * 
	 * @return The default manual schedule task property.
	 */
	public ObjectProperty<ScheduleTask> defaultManualScheduleTaskProperty() {
		if (mpropDefaultManualScheduleTask == null) {
			mpropDefaultManualScheduleTask = new SimpleObjectProperty<ScheduleTask>(
					this, "default manual schedule task",
					ScheduleTask.SECONDLY);
		}
		return mpropDefaultManualScheduleTask;
	}

	/** {@inheritDoc} */
	@Override
	protected void fillContent(GridPane pnlGrid) {
		// Rows are packed from 0. The automated toggle takes row 0 only when shown, and the manual
		// container takes the next free row.
		int iRow = 0;

		// - Show the automated container if requested.
		if (showAutomatedProperty().get()) {
			pnlGrid.add(
					CommonFXUIUtil.createToggleContainer(getToggleAutomated(),
							(this.getClass().getName() + "scan")), 0, iRow++,
					1, 1);
			// This keeps a 13-pixel gap between the toggle and the manual settings below it.
			GridPane.setMargin(getToggleAutomated(), new Insets(0, 0, 13, 0));
		}

		// - Add the manual setup container to the pane.
		pnlGrid.add(getPaneManualSetupContainer(), 0, iRow++, 1, 1);

		// - Show/hide components depending on the automated toggle status.
		setManualVisible(!showAutomatedProperty().get()
				|| !getToggleAutomated().isSelected());
	}

	/**
	 * Call this method to get the safety margin label component.
	 * 
	 * @return The safety margin label component.
	 */
	public Label getLabelSafetyMargin() {
		if (mlblSafetyMargin == null) {
			mlblSafetyMargin = new Label(TextUtil.get("safetyMarginPrompt"));
		}
		return mlblSafetyMargin;
	}

	/**
	 * Call this method to get the safety margin label unit component.
	 * 
	 * @return The safety margin label unit component.
	 */
	public Label getLabelSafetyMarginUnit() {
		if (mlblSafetyMarginUnit == null) {
			mlblSafetyMarginUnit = new Label(TextUtil.get("second_s"));
		}
		return mlblSafetyMarginUnit;
	}

	/**
	 * Call this method to get the grid panel that is used as the content view
	 * when the manual setup view is selected.
	 * 
	 * @return The grid panel that is used as the content view when the manual
	 *         setup view is selected.
	 */
	public GridPane getPaneManual() {
		if (mpnlManual == null) {
			mpnlManual = new GridPane();
			// The rows are scan at activation, then safety margin, then schedule. Only the
			// schedule row grows to take spare width and height.
			mpnlManual.setPadding(new Insets(0, 0, 0, 0));
			mpnlManual.setHgap(0);
			mpnlManual.setVgap(13);
			mpnlManual.setAlignment(Pos.CENTER_LEFT);
			mpnlManual.getStyleClass().addAll("manual");
			mpnlManual.setMaxWidth(Double.MAX_VALUE);
			int iRow = 0;

			// - Add the scan at activation toggle.
			mpnlManual
					.add(CommonFXUIUtil.createToggleContainer(
							getToggleScanAtActivation(),
							(this.getClass().getName() + "scan")), 0, iRow++,
							1, 1);

			// - Add the safety period setting.
			mpnlManual.add(getPaneSafetyMargin(), 0, iRow++, 1, 1);

			// - Add the pane that contains the schedule setup.
			mpnlManual.add(getPaneSchedule(), 0, iRow++, 1, 1);
			getPaneSchedule().setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(getPaneSchedule(), Priority.ALWAYS);
			GridPane.setFillWidth(getPaneSchedule(), true);
			GridPane.setVgrow(getPaneSchedule(), Priority.SOMETIMES);
		}
		return mpnlManual;
	}

	/**
	 * Call this method to get the pane to use as a container for the
	 * {@link RegularScanSetupPane#getPaneManual() manual setup pane} so it can
	 * be visually added to/removed from the overall scan setup panel.
	 * 
	 * @return The pane to use as a container for the manual setup pane.
	 */
	private Pane getPaneManualSetupContainer() {
		if (mpnlManualContainer == null) {
			mpnlManualContainer = new VBox();
			mpnlManualContainer.getChildren().add(getPaneManual());
			mpnlManualContainer.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(mpnlManualContainer, Priority.ALWAYS);
			// The field was assigned above, so this nested call returns it instead of recursing.
			// Keep the assignment before this line.
			GridPane.setFillWidth(getPaneManualSetupContainer(), true);
		}
		return mpnlManualContainer;
	}

	/**
	 * Call this method to get the {@link HBox container panel} for the safety
	 * margin setting.
	 * 
	 * @return The {@link HBox container panel} for the safety margin setting.
	 */
	private HBox getPaneSafetyMargin() {
		// The box starts empty. updateUI adds the text field only while the safety margin option
		// is shown.
		if (mpnlSafetyMargin == null) {
			mpnlSafetyMargin = new HBox();
			mpnlSafetyMargin.setAlignment(Pos.CENTER_LEFT);
			mpnlSafetyMargin.setSpacing(8);
			GridPane.setHgrow(mpnlSafetyMargin, Priority.NEVER);
		}
		return mpnlSafetyMargin;
	}

	/**
	 * Call this method to use the schedule setup pane.
	 * 
	 * @return The schedule setup pane to control schedule task definitions.
	 */
	private ScheduleSetupPane getPaneSchedule() {
		if (mpnlSchedule == null) {
			mpnlSchedule = new ScheduleSetupPane();
			// - Add the invalidation handler to propagate invalidation
			// information to the top tree.
			mpnlSchedule.latestChangeTimeProperty().addListener(
					getInvalidationListener());
		}
		return mpnlSchedule;
	}

	/**
	 * Call this method to get a text field for entering the safety margin
	 * period.
	 * 
	 * @return A text field for entering the safety margin period.
	 */
	public CustomTextField getTextFieldSafetyMargin() {
		if (mtfSafetyMargin == null) {
			mtfSafetyMargin = new CustomTextField();
			// The prompt label sits inside the field as its left decoration and the seconds unit
			// as its right one.
			getLabelSafetyMargin().getStyleClass().add("label-unit");
			mtfSafetyMargin.setLeft(getLabelSafetyMargin());
			getLabelSafetyMarginUnit().getStyleClass().add("label-unit");
			mtfSafetyMargin.setRight(getLabelSafetyMarginUnit());
			mtfSafetyMargin.setPrefColumnCount(5);
			mtfSafetyMargin.setPromptText(TextUtil.get("safetyMarginPrompt"));
			// - Add the invalidation handler to propagate invalidation
			// information to the top tree.
			mtfSafetyMargin.textProperty().addListener(
					getInvalidationListener());
		}
		return mtfSafetyMargin;
	}

	/**
	 * Call this method to get the toggle that switches between enabling
	 * automated scan or the scheduled scanning with the
	 * {@link #mpnlSchedule schedule setup pane}.
	 * 
	 * @return The toggle that controls whether automated scanning or schedule
	 *         scanning.
	 */
	public BToggleSwitch getToggleAutomated() {
		if (mtoggleAutomated == null) {
			mtoggleAutomated = new BToggleSwitch();
			// The toggle starts off, so the manual settings are visible until a model or a clear
			// call selects it.
			mtoggleAutomated.setSelected(false);
			mtoggleAutomated.setText(TextUtil.get("automatedScan"));
			// - Add the invalidation handler to propagate invalidation
			// information to the top tree.
			mtoggleAutomated.selectedProperty().addListener(
					getInvalidationListener());
			// - Add change handler to enable/disable the manual settings panel.
			mtoggleAutomated.selectedProperty().addListener(
					(observable, oldValue, newValue) -> {
						// While the toggle node itself is hidden, changes to its state leave the
						// manual container's visibility as it is.
						if (mtoggleAutomated.isVisible()) {
							setManualVisible(!newValue);
						}
					});
		}
		return mtoggleAutomated;
	}

	/**
	 * Call this method to get the toggle that switches between enabling scan at
	 * source activation on/off.
	 * 
	 * @return The toggle that switches between enabling scan at source
	 *         activation on/off.
	 */
	public BToggleSwitch getToggleScanAtActivation() {
		if (mtoggleScanAtActivation == null) {
			mtoggleScanAtActivation = new BToggleSwitch();
			mtoggleScanAtActivation.setText(TextUtil.get("scanAtActivation"));
			// - Add the invalidation handler to propagate invalidation
			// information to the top tree.
			mtoggleScanAtActivation.selectedProperty().addListener(
					getInvalidationListener());
		}
		return mtoggleScanAtActivation;
	}

	/**
	 * This method will return a text which represents the behaviour of the
	 * scheduled task when it is active.
	 * 
	 * @return The schedule description text of the currently active schedule
	 *         task.
	 */
	@Override
	public String getValueText() {

		return (getToggleAutomated().isSelected() ? TextUtil
				.get("automatedScan") : CorbitClientUtil
				.getScheduleText(getEditingDataModel()));

	}

	/**
	 * This setup pane does not handle saving to another object.
	 */
	@Override
	public void saveToBackend(ScheduleModel mod) {

		// - This setup pane does not handle saving to another object.

		return;

	}

	/**
	 * Call this method to set the default manual setup values from the
	 * respective properties to the provided schedule object.
	 * 
	 * @param schedule
	 *            The schedule object to set the default manual values to.
	 */
	protected void setDefaultManualValues(ScheduleModel schedule) {
		// The schedule must not be null.
		schedule.setInterval(defaultManualIntervalProperty().get());
		schedule.setScheduleTask(defaultManualScheduleTaskProperty().get());
	}

	/**
	 * Call this method to get the property that controls whether the automated
	 * option is shown.
	 * 
	 * @return The property that controls whether the automated option is shown.
	 */
	public BooleanProperty showAutomatedProperty() {
		// The listener is added before the initial set(false). Because a new property is already
		// false, that set fires nothing and no extra updateUI runs.
		if (mpropShowAutomatedOption == null) {
			mpropShowAutomatedOption = new SimpleBooleanProperty(this,
					"show automated");
			mpropShowAutomatedOption
					.addListener((observable, oldValue, newValue) -> {
						// - If the option is turned off, unselect the toggle.
						if (!newValue) {
							getToggleAutomated().setSelected(false);
						}
						updateUI();
					});
			// Leaves the value at false.
			mpropShowAutomatedOption.set(false);
		}
		return mpropShowAutomatedOption;
	}

	/**
	 * Call this method to get the property that controls whether the safety
	 * margin option is shown.
	 * 
	 * @return The property that controls whether the safety margin option is
	 *         shown.
	 */
	public BooleanProperty showSafetyMarginProperty() {
		if (mpropShowSafetyMargin == null) {
			mpropShowSafetyMargin = new SimpleBooleanProperty(this,
					"show safety margin");
			mpropShowSafetyMargin
					.addListener((observable, oldValue, newValue) -> {
						updateUI();
					});
			// The property starts as false, so this set(true) does fire the listener. That
			// re-enters updateUI, which the lock allows because it is held by the same thread.
			mpropShowSafetyMargin.set(true);
		}
		return mpropShowSafetyMargin;
	}

	/** {@inheritDoc} */
	@Override
	protected void updateToDataModel(ScheduleModel model) {
		// An automated setup discards the schedule XML. The safety margin and activation flag are
		// then left as they were.
		if (getToggleAutomated().isSelected()) {
			model.setXML(null);
			model.setScheduleTask(ScheduleTask.AUTOMATED);
		} else {
			// A manual setup always stores the NONE task and keeps the schedule itself in the XML.
			model.setScheduleTask(ScheduleTask.NONE);
			try {
				// Seconds become milliseconds, so "12" stores 12000. Empty or non-numeric text
				// stores 0. The product is computed in int, so inputs above 2147483 seconds wrap
				// before being widened to long.
				model.setSafetyMargin(Integer.parseInt(getTextFieldSafetyMargin()
						.getText()) * 1000);
			} catch (Exception e) {
				model.setSafetyMargin(0L);
			}
			model.setScanAtActivation(getToggleScanAtActivation().isSelected());
			try {
				model.setXML(getPaneSchedule().getUpdatedSchedule().toXML());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void updateUI() {
		// The field is moved into or out of the box first, and then the grid is cleared and
		// refilled.
		synchronized (getPaneSafetyMargin()) {
			// - Show/hide safety margin setting option.
			if (showSafetyMarginProperty().get()) {
				// The parent check keeps the field from being added to the box twice.
				if (getTextFieldSafetyMargin().getParent() == null) {
					getPaneSafetyMargin().getChildren().addAll(
							getTextFieldSafetyMargin());
				}
			} else {
				getPaneSafetyMargin().getChildren().remove(
						getTextFieldSafetyMargin());
			}
			super.updateUI();
		}
	}

	/**
	 * This method controls whether the manual setup container shall be visible
	 * or not. It will be visible if the automated setup is disabled.
	 * 
	 * @param fManual
	 *            The visibility state of the manual setup container.
	 */
	protected void setManualVisible(boolean fManual) {
		// Clearing managed as well as visible means the hidden container takes no layout space.
		getPaneManualSetupContainer().setVisible(fManual);
		getPaneManualSetupContainer().setManaged(fManual);
	}

}
