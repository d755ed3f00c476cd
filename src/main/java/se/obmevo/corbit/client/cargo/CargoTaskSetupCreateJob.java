/*
 * Edits a create-job cargo task, which holds a profile choice, an "empty job" switch and a
 * "collect all email attachments in one job" switch. `dataModelChanged` parses the data source's
 * task-setup XML into a fresh model and copies its values into the controls. `updateTask` copies
 * the controls back onto a task model it is given. Each switch is built lazily on its first getter
 * call, with the inherited invalidation listener on its selection. The collect switch is disabled
 * while the empty-job switch is on.
 */
package se.obmevo.corbit.client.cargo;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.cargo.CargoTaskCreateJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

public class CargoTaskSetupCreateJob extends ACargoTaskSetup {
	private BToggleSwitch mchbCreateEmptyJob;
	private BToggleSwitch mchbCollectAllEmailAttachmentsInOneJob;

	@Override
	protected void clearImpl() {
		// Base fields are reset first, then both switches go back to off; turning the empty-job
		// switch off also re-enables the collect switch through its disable binding.
		super.clearImpl();

		// reset to default
		getToggleCollectAllEmailAttachmentsInOneJob().setSelected(false);
		getToggleCreateEmptyJob().setSelected(false);
	}

	@Override
	protected CargoTaskCreateJobModel createTask() {
		return new CargoTaskCreateJobModel();
	}

	@Override
	public void dataModelChanged(ICargoServerDataSource mod) {
		super.dataModelChanged(mod);
		
		// A new model is built on every change so that values from an earlier setup cannot leak
		// into this one.
		CargoTaskCreateJobModel task = createTask();
		task.setXML(mod.getCargoTaskSetup());

		getComboProfile().setSelectedDataID(task.getProfileID());
		getToggleCollectAllEmailAttachmentsInOneJob().setSelected(task.isCollectingEmailAttachmentsInOneJob());
		getToggleCreateEmptyJob().setSelected(task.isCreatingEmptyJob());
		task = null;
	}

	public BToggleSwitch getToggleCollectAllEmailAttachmentsInOneJob() {
		if (mchbCollectAllEmailAttachmentsInOneJob == null) {
			mchbCollectAllEmailAttachmentsInOneJob = new BToggleSwitch();
			// Calling `getToggleCreateEmptyJob` here creates that switch if needed, so the two
			// getters can be called in either order. Disabling does not clear the collect switch's
			// selection, and `updateTask` still writes it.
			mchbCollectAllEmailAttachmentsInOneJob.disableProperty()
					.bind(this.getToggleCreateEmptyJob().selectedProperty());
			mchbCollectAllEmailAttachmentsInOneJob.setText(TextUtil.get("cargoCollectAllEmailAttachmentsInOneJob"));
			mchbCollectAllEmailAttachmentsInOneJob.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbCollectAllEmailAttachmentsInOneJob;
	}

	public BToggleSwitch getToggleCreateEmptyJob() {
		if (mchbCreateEmptyJob == null) {
			mchbCreateEmptyJob = new BToggleSwitch();
			mchbCreateEmptyJob.setText(TextUtil.get("cargoCreateEmptyJob"));
			mchbCreateEmptyJob.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbCreateEmptyJob;
	}

	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {

		// Each switch row pairs the switch in column 0 with an empty label in column 1 that grows
		// to take the spare width. With `iRow` starting at 3, the profile is on row 3, empty-job
		// on 4, collect on 5, and job metadata on 6 spanning both columns.
		pnl.add(getComboProfile(), 0, iRow++, 1, 1);
		Label lblEmptyJobSpacer = new Label();
		lblEmptyJobSpacer.setMaxWidth(Double.MAX_VALUE);
		pnl.add(getToggleCreateEmptyJob(), 0, iRow, 1, 1);
		pnl.add(lblEmptyJobSpacer, 1, iRow++, 1, 1);
		GridPane.setHgrow(lblEmptyJobSpacer, Priority.ALWAYS);
		GridPane.setFillWidth(lblEmptyJobSpacer, true);

		Label lblCollectSpacer = new Label();
		lblCollectSpacer.setMaxWidth(Double.MAX_VALUE);
		pnl.add(getToggleCollectAllEmailAttachmentsInOneJob(), 0, iRow, 1, 1);
		pnl.add(lblCollectSpacer, 1, iRow++, 1, 1);
		GridPane.setHgrow(lblCollectSpacer, Priority.ALWAYS);
		GridPane.setFillWidth(lblCollectSpacer, true);

		pnl.add(getSetupJobMetadata(), 0, iRow++, 2, 1);
		GridPane.setHgrow(getSetupJobMetadata(), Priority.ALWAYS);
		GridPane.setFillWidth(getSetupJobMetadata(), true);

	}

	@Override
	protected void updateTask(CargoTaskGeneralModel task) {
		// The casts below assume the task came from `createTask`; any other model type throws
		// `ClassCastException`.
		super.updateTask(task);
		((CargoTaskCreateJobModel) task).setProfileID(getComboProfile().getSelectedDataID());
		((CargoTaskCreateJobModel) task).setCreateEmptyJob(getToggleCreateEmptyJob().isSelected());
		((CargoTaskCreateJobModel) task)
				.setCollectEmailAttachmentsInOneJob(getToggleCollectAllEmailAttachmentsInOneJob().isSelected());
	}

}
