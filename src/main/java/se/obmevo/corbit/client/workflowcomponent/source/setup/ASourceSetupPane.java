/*
 * Base setup pane for workflow sources that edits a source's schedule in a collapsible scan
 * section. When a data model arrives, its schedule is copied and handed to the scan pane. On save,
 * the scan pane's edits are stored, and a copy is written back to the source.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.client.source.RegularScanSetupPane;
import se.obmevo.corbit.client.source.SourceScanContainerPane;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.ScheduleModel;

public abstract class ASourceSetupPane extends AWorkflowComponentSetupPane<AWorkflowSourceModel>
	{
	private SourceScanContainerPane mpnlScanContainer;
	private RegularScanSetupPane mpnlScanSetup;

	@Override
	protected void dataModelChanged(AWorkflowSourceModel mod)
		{
		ScheduleModel mods = null;
		mods = (mod == null) ? null : mod.getSchedule();
		// The scan pane edits a copy, so changes reach the source only through updateToDataModel;
		// a null source gives the scan pane null.
		mods = (mod == null) ? null : (ScheduleModel) mods.createEditableCopy();
		getScanSetupPane().setDataModel(mods, mods);
		super.dataModelChanged(mod);
		}

	protected SourceScanContainerPane getPaneScanningContainer()
		{
		if (mpnlScanContainer == null)
			{
			mpnlScanContainer = new SourceScanContainerPane();
			mpnlScanContainer.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHgrow(mpnlScanContainer, Priority.ALWAYS);
			mpnlScanContainer.setExpanded(false);
			mpnlScanContainer.setContent(getScanSetupPane());
			}
		return mpnlScanContainer;
		}

	protected RegularScanSetupPane getScanSetupPane()
		{
		if (mpnlScanSetup == null)
			{
			mpnlScanSetup = new RegularScanSetupPane(this);
			// Scan setup changes are reported through this pane's invalidation listener, like the
			// pane's own fields.
			mpnlScanSetup.latestChangeTimeProperty().addListener(getInvalidationListener());
			}
		return mpnlScanSetup;
		}

	@Override
	protected void highlightChanged(Node nodeOld, Node nodeNew)
		{
		super.highlightChanged(nodeOld, nodeNew);
		getPaneScanningContainer().setExpanded(false);
		}

	@Override
	protected void updateToDataModel(AWorkflowSourceModel mod)
		{
		// save runs first so the scan pane's editing model holds the latest input before it is
		// copied into the source.
		getScanSetupPane().save();
		mod.setSchedule((ScheduleModel) getScanSetupPane().getEditingDataModel().createEditableCopy());
		super.updateToDataModel(mod);
		}

	}
