/*
 * Builds the setup form for a timer source, which has only the name and description fields and the
 * scanning container. The constructor sets a default manual schedule of interval 1 on the HOURLY
 * task, with no automated option and no safety margin. Saving needs a valid scan setup as well as
 * the base checks.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceTimerModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.util.TextUtil;

/**
 * Setup pane for a timer source that triggers on a schedule.
 */
public class SourceTimerPane extends ASourceSetupPane
{
	public SourceTimerPane()
	{
		super();
		getPaneScanningContainer().setExpanded(true);
		getScanSetupPane().showAutomatedProperty().set(false);
		getScanSetupPane().showSafetyMarginProperty().set(false);
		getScanSetupPane().defaultManualScheduleTaskProperty().set(ScheduleTask.HOURLY);
		getScanSetupPane().defaultManualIntervalProperty().set(1);
	} // end CONSTRUCTOR


	@Override
	public boolean checkCanSave()
	{
		// Both checks must pass; canSave on the scan pane is not asked when the base check fails.
		if(super.checkCanSave() && getScanSetupPane().canSave())
			return true;
		else
			return false;
	} // end checkCanSave()


	@Override
	public AWorkflowSourceModel createModel()
	{
		return new ClientSourceTimerModel();
	} // end createModel()


	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneScanningContainer());

	} // end fillContent()


	@Override
	protected String getDefaultNameFromUI()
	{
		// Joins the localized "sourceType-timer" text, " - " and the scan setup's value text, so
		// the default name changes when the schedule does.
		return TextUtil.get("sourceType-timer") + " - " + getScanSetupPane().getValueText();
	} // end getDefaultNameFromUI()


	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.source.timer");
	} // end getSupportedClassIDs()

} // end SourceTimerPane
