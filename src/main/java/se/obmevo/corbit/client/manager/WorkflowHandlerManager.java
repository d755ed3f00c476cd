package se.obmevo.corbit.client.manager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.client.workflow.WorkflowActivityRow;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.core.APropertyModel;

/**
 * Manages the workflow handlers.
 * 
 */
public class WorkflowHandlerManager extends AClientModelManager<HandlingTransferModel> {
	private ObservableList<WorkflowActivityRow> mlstQueued;
	private ObservableList<WorkflowActivityRow> mlstSuspended;
	private ObservableList<WorkflowActivityRow> mlstProcessing;
	private ObservableList<WorkflowActivityRow> mlstHandled;
	private String SYNC = "sync";
	private BooleanProperty mpropCurrentLoading;
	private BooleanProperty mpropHandledLoading;
	private IntegerProperty mpropHandledHandlerFetchedCount;
	private IntegerProperty mpropHandledHandlerTotalCount;
	private String mstrWorkflowVCID;

	/**
	 * Construct the manager.
	 * 
	 * @param strWorkflowVCID
	 *            The workflow we are monitoring.
	 */
	public WorkflowHandlerManager(String strWorkflowVCID) {
		// The ID must be assigned before reloadAll, because both loads and every row created for
		// an added model read it through getWorkflowVCID.
		mstrWorkflowVCID = strWorkflowVCID;
		// Load the handlers
		this.reloadAll();
		// Add listener for running state so we can reload all handlers when workflows starts (to be sure to get all handlers).
		CorbitClientUtil.getLiveWorkflowManager().getModelWithVCID(this.getWorkflowVCID()).addPropertyChangeListener("runningState", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Only a change into STARTING triggers a full reload. A null new value and every
				// other state are ignored.
				if (evt.getNewValue() != null && StationRunningState.getRunningState(evt.getNewValue().toString()) == StationRunningState.STARTING) {
					reloadAll();
				}
			}
		});
		// Add listener to time broadcast in order to know when to reload handlers.
		CorbitClientUtil.handledMinMaxTimeProperty().addListener((observable, oldValue, newValue) -> timeChange());
	}

	@Override
	protected ObservableList<HandlingTransferModel> createDataModels() {
		return FXCollections.observableArrayList();
	}

	/**
	 * Gets the property that indicates that current handlers' loading is taking place. Gets then property and not that boolean value.
	 * 
	 * @return The property for checking if the loading of current handlers takes place.
	 */
	public BooleanProperty currentHandlersLoadingProperty() {
		if (mpropCurrentLoading == null) {
			mpropCurrentLoading = new SimpleBooleanProperty(this, "Current handlers loading", false);
		}
		return mpropCurrentLoading;
	}

	@Override
	protected void dataModelAdded(HandlingTransferModel handler) {
		// Do super
		super.dataModelAdded(handler);
		// Add to correct list
		WorkflowActivityRow row = new WorkflowActivityRow(this.getWorkflowVCID(), handler);
		switch (handler.getStatus()) {
		case HANDLED_ABRUPTED:
		case HANDLED_FAILED:
		case HANDLED_IGNORED:
		case HANDLED_OK:
			getHandlersHandled().add(row);
			break;
		case HANDLING:
			getHandlersProcessing().add(row);
			break;
		case QUEUED:
			getHandlersQueued().add(row);
			break;
		case SUSPENDED:
			getHandlersSuspended().add(row);
			break;
		// Statuses outside these groups get no row in any list.
		default:
			break;

		}
	}

	@Override
	protected void dataModelRemoved(HandlingTransferModel handler) {
		// Do super
		super.dataModelRemoved(handler);
		// Remove from list
		WorkflowActivityRow row = new WorkflowActivityRow(this.getWorkflowVCID(), handler);
		switch (handler.getStatus()) {
		case HANDLED_ABRUPTED:
		case HANDLED_FAILED:
		case HANDLED_IGNORED:
		case HANDLED_OK:
			getHandlersHandled().remove(row);
			break;
		case HANDLING:
			getHandlersProcessing().remove(row);
			break;
		case QUEUED:
			getHandlersQueued().remove(row);
			break;
		case SUSPENDED:
			getHandlersSuspended().remove(row);
			break;
		default:
			break;

		}
	}

	@Override
	protected HandlingTransferModel doUpdateDataModel(HandlingTransferModel modSource, HandlingTransferModel modNew) {
		// True only when the status is unchanged. In that case the existing row is updated in
		// place after the base update instead of being moved.
		boolean fUpdate = false;
		// Check if status has changed. If status has changed we might need to
		// update the list.
		if (modSource.getStatus() != modNew.getStatus()) {
			// Remove the existing
			WorkflowActivityRow row = new WorkflowActivityRow(this.getWorkflowVCID(), modSource);

			switch (modSource.getStatus()) {
			case HANDLED_ABRUPTED:
			case HANDLED_FAILED:
			case HANDLED_IGNORED:
			case HANDLED_OK:
				getHandlersHandled().remove(row);
				break;
			case HANDLING:
				getHandlersProcessing().remove(row);
				break;
			case QUEUED:
				getHandlersQueued().remove(row);
				break;
			case SUSPENDED:
				getHandlersSuspended().remove(row);
				break;
			default:
				break;
			}
			// Add the new.
			row = new WorkflowActivityRow(this.getWorkflowVCID(), modNew);
			switch (modNew.getStatus()) {
			case HANDLED_ABRUPTED:
			case HANDLED_FAILED:
			case HANDLED_IGNORED:
			case HANDLED_OK:
				getHandlersHandled().add(row);
				break;
			case HANDLING:
				getHandlersProcessing().add(row);
				break;
			case QUEUED:
				getHandlersQueued().add(row);
				break;
			case SUSPENDED:
				getHandlersSuspended().add(row);
				break;
			default:
				break;
			}
		} else {
			fUpdate = true;
		}
		// Rows are looked up by modSource after this call, so this step assumes modSource still
		// compares equal to the model held by its row.
		HandlingTransferModel modU = super.doUpdateDataModel(modSource, modNew);
		// Update if status has not changed.
		if (fUpdate) {
			// We need to check what type of model update that has been done and let row update it self. Don't need to
			// check update for handlers that are not visible.
			switch (modSource.getStatus()) {
			case HANDLED_ABRUPTED:
			case HANDLED_FAILED:
			case HANDLED_IGNORED:
			case HANDLED_OK:
				for (WorkflowActivityRow row : getHandlersHandled()) {
					// Each model has at most one row, so the search stops at the first match.
					if (row.getHandlingModel().equals(modSource)) {
						row.setHandler(modU);
						break;
					}
				}
				break;
			case HANDLING:
				for (WorkflowActivityRow row : getHandlersProcessing()) {
					if (row.getHandlingModel().equals(modSource)) {
						row.setHandler(modU);
						break;
					}
				}
				break;
			case QUEUED:
				for (WorkflowActivityRow row : getHandlersQueued()) {
					if (row.getHandlingModel().equals(modSource)) {
						row.setHandler(modU);
						break;
					}
				}
				break;
			case SUSPENDED:
				for (WorkflowActivityRow row : getHandlersSuspended()) {
					if (row.getHandlingModel().equals(modSource)) {
						row.setHandler(modU);
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		return modU;
	}

	/**
	 * Gets the current workflow handlers.
	 * 
	 * @throws InterruptedException
	 */
	private void doLoadCurrentHandlers() throws InterruptedException {
		// Model receiving extra properties from the load
		APropertyModel mod = new APropertyModel() {
			private static final long serialVersionUID = 1L;
		};
		// Set the loading property.
		this.setCurrentHandlersLoading(true);
		// Start to load.
		try {
			// Remove current while fetching
			this.removeHandlers(Arrays.asList(HandlingStatus.QUEUED, HandlingStatus.HANDLING, HandlingStatus.SUSPENDED));
			List<HandlingTransferModel> lstT = ServerBridge.getCommonInstance().loadWorkflowCurrentHandlers(getWorkflowVCID(), mod);
			this.addDataModels(lstT);
		} finally {
			// Runs even when the load throws, so the loading flag never stays true.
			this.setCurrentHandlersLoading(false);
		}
	}

	/**
	 * Get the handled workflow handlers.
	 * 
	 * @param iLimit
	 *            The limit how many rows we want at most.
	 * @throws InterruptedException
	 */
	private void doLoadHandledHandlers(int iLimit) throws InterruptedException {
		// Model receiving the fetched and total counts from the load
		APropertyModel mod = new APropertyModel() {
			private static final long serialVersionUID = 1L;
		};
		// Set the loading property.
		this.setHandledHandlersLoading(true);
		// Start to load.
		try {
			// The time span is read once, so the request uses the same min and max even if the
			// broadcast changes during the load.
			CorbitClientUtil.MinMaxTime time = CorbitClientUtil.handledMinMaxTimeProperty().get();
			// Remove current while fetching
			this.removeHandlers(Arrays.asList(HandlingStatus.HANDLED_ABRUPTED, HandlingStatus.HANDLED_FAILED, HandlingStatus.HANDLED_IGNORED, HandlingStatus.HANDLED_OK));
			List<HandlingTransferModel> lstT = ServerBridge.getCommonInstance().loadWorkflowHandledHandlers(getWorkflowVCID(), time.mtimeMin, time.mtimeMax, iLimit, mod);
			// Missing counts become 0. The property model is filled by the server call just above
			// it.
			this.handledHandlersFetchedCountProperty().set(Integer.parseInt(mod.getModelProperty("fetchedCount", "0")));
			this.handledHandlersTotalCountProperty().set(Integer.parseInt(mod.getModelProperty("totalCount", "0")));
			// The counts are set before the models are added. This lets listeners on the lists see
			// totals that already match the new fetch.
			this.addDataModels(lstT);
		} finally {
			this.setHandledHandlersLoading(false);
		}
	}

	/**
	 * Gets the list of workflow activity rows which holds the handled workflow handlers.
	 * 
	 * @return The list of handled handlers.
	 */
	public ObservableList<WorkflowActivityRow> getHandlersHandled() {
		// The lists are created on first use rather than in the constructor. This lets reloadAll,
		// called from the constructor, add rows through these getters.
		if (mlstHandled == null) {
			mlstHandled = FXCollections.observableArrayList();
		}
		return mlstHandled;
	}

	/**
	 * Get the list of workflow activity rows currently holding the processing workflow handlers.
	 * 
	 * @return The list of processing handlers.
	 */
	public ObservableList<WorkflowActivityRow> getHandlersProcessing() {
		if (mlstProcessing == null) {
			mlstProcessing = FXCollections.observableArrayList();
		}
		return mlstProcessing;
	}

	/**
	 * Get the list of workflow activity rows currently holding the queued workflow handlers.
	 * 
	 * @return The list of queued handlers.
	 */
	public ObservableList<WorkflowActivityRow> getHandlersQueued() {
		if (mlstQueued == null) {
			mlstQueued = FXCollections.observableArrayList();
		}
		return mlstQueued;
	}

	/**
	 * Get the list of workflow activity rows currently holding the suspended workflow handlers.
	 * 
	 * @return The list of suspended handlers.
	 */
	public ObservableList<WorkflowActivityRow> getHandlersSuspended() {
		if (mlstSuspended == null) {
			mlstSuspended = FXCollections.observableArrayList();
		}
		return mlstSuspended;
	}

	/**
	 * Return the workflow we are managing handlers for. The workflow we are trying to do activity with.
	 * 
	 * @return The workflow VCID.
	 */
	public String getWorkflowVCID() {
		return mstrWorkflowVCID;
	}

	/**
	 * Gets the property to listen for how many handled workflow handlers we have fetched so far.
	 * 
	 * @return The property to set/get how many we have fetched.
	 */
	public IntegerProperty handledHandlersFetchedCountProperty() {
		if (mpropHandledHandlerFetchedCount == null) {
			mpropHandledHandlerFetchedCount = new SimpleIntegerProperty(this, "Fetched handled count", 0);
		}
		return mpropHandledHandlerFetchedCount;
	}

	/**
	 * Gets the property that indicates that handled handlers' loading is taking place.
	 * 
	 * @return The property to set/get if handled handlers are loading.
	 */
	public BooleanProperty handledHandlersLoadingProperty() {
		if (mpropHandledLoading == null) {
			mpropHandledLoading = new SimpleBooleanProperty(this, "Handled handlers loading", false);
		}
		return mpropHandledLoading;
	}

	/**
	 * Gets the property for, how many handled handlers there are in total.
	 * 
	 * @return The property to set/get how many handled handlers there are in total.
	 */
	public IntegerProperty handledHandlersTotalCountProperty() {
		if (mpropHandledHandlerTotalCount == null) {
			mpropHandledHandlerTotalCount = new SimpleIntegerProperty(this, "Total handled count", 0);
		}
		return mpropHandledHandlerTotalCount;
	}

	/**
	 * Loads the current workflow handlers.
	 * 
	 * @param fForceLoad
	 *            Not used.
	 */
	public void loadWorkflowCurrentHandlers(boolean fForceLoad) {
		try {
			doLoadCurrentHandlers();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}

	/**
	 * Loads the handled workflow handlers.
	 * 
	 * @param iLimitHandled
	 *            The limit fetching of handled rows.
	 * @param fForceLoad
	 *            Not used.
	 */
	public void loadWorkflowHandledHandlers(int iLimitHandled, boolean fForceLoad) {
		try {
			doLoadHandledHandlers(iLimitHandled);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}

	/**
	 * Reload everything, current and handled.
	 */
	public void reloadAll() {
		// All models are cleared first, whatever their status, so a reload never mixes old and new
		// rows. Each load then clears only its own statuses again.
		removeHandlers(null);

		try {
			this.doLoadCurrentHandlers();
			// Handled rows are capped at 100 on a full reload.
			this.doLoadHandledHandlers(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}

	/**
	 * Removes handlers with a certain status.
	 * 
	 * @param lstStatus
	 *            The status of the handlers we want to remove, or null for all.
	 */
	private void removeHandlers(List<HandlingStatus> lstStatus) {
		// Matches are collected first and removed afterwards, so the data model list is not
		// changed while it is being iterated.
		List<HandlingTransferModel> lstRemove = new ArrayList<>();
		for (HandlingTransferModel handler : getDataModels()) {
			// If no status filter or if status matches, remove it.
			if (lstStatus == null || lstStatus.contains(handler.getStatus())) {
				lstRemove.add(handler);
			}
		}
		// Remove them
		for (HandlingTransferModel handler : lstRemove) {
			doRemoveDataModel(handler);
		}
	}

	/**
	 * Set the current load started.
	 */
	private void setCurrentHandlersLoading(boolean f) {
		this.currentHandlersLoadingProperty().set(f);
	}

	/**
	 * Set the handled load started.
	 */
	private void setHandledHandlersLoading(boolean f) {
		this.handledHandlersLoadingProperty().set(f);
	}

	/**
	 * Called when the handled time span has changed.
	 * 
	 */
	public void timeChange() {
		// Attempt to load handled: Time might have changed and we need to get the latest data according to the new time span.
		this.setHandledHandlersLoading(true);
		try {
			// Uses the same cap of 100 as reloadAll. Current handlers are not reloaded on a time
			// change.
			doLoadHandledHandlers(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("Workflow Handler Manager for #").append(this.getWorkflowVCID()).toString();
	}
}
