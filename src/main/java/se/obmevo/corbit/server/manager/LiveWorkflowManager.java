/*
 * Keeps one live workflow model for each workflow setup model known to the workflow manager,
 * adding one when a setup appears and removing it when the setup is removed. Live models are kept
 * only in memory: loading from the backend yields an empty list, and saving or removing does
 * nothing. When a model is added, it is reset to inactive and, if auto activation applies, started
 * afterwards through setWorkflowRunning. Changes and removals run as actions while the actions
 * list is locked.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

public class LiveWorkflowManager extends AServerManager<ServerLiveWorkflowModel> {
	/**
	 * VCIDs marked through setImported, created on first use; workflows listed here are never auto
	 * activated when added.
	 */
	private List<String> mlstImportedVCID = null;

	public LiveWorkflowManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "Live Workflow Manager");
	}

	/**
	 * The data model list is locked so the lookup and the add happen as one step, and a setup
	 * reported twice still yields a single live model. The new model copies only the VCID and
	 * VIID.
	 */
	private void addFromSetupModel(ServerWorkflowSetupModel mod) {
		synchronized (getDataModels()) {
			if (getDataWithVCID(mod.getVCID()) == null) {
				ServerLiveWorkflowModel modLive = new ServerLiveWorkflowModel();
				modLive.setVCID(mod.getVCID());
				modLive.setVIID(mod.getVIID());
				change(modLive, "", true);
			}
		}
	}

	@Override
	public ServerLiveWorkflowModel change(ServerLiveWorkflowModel data, String strUserVCID, boolean fSaveToBackend) {
		// Locking the actions list lets only one change or remove action run at a time in this
		// manager.
		synchronized (getActions()) {
			new ActionChange(data, strUserVCID, fSaveToBackend).performAction();
		}
		return data;
	}

	@Override
	protected void dataModelAdded(ServerLiveWorkflowModel data) {
		super.dataModelAdded(data);

		// The data change listener stays off while the model is reset and logged, and is turned on
		// again before any activation starts.
		getListenerDataChange().setEnabled(false);
		StringBuffer strLog = new StringBuffer();
		Level levelLog = null;
		long lUpdate = 0;
		Map<String, Long> mapStart = new HashMap<String, Long>();
		strLog.setLength(0);
		levelLog = Level.FINER;
		lUpdate = data.getLatestChangeTime();
		data.setServerInitiated();
		data.setActive(false, 0);
		// Example delays: a temporary delay of 200000 ms blocks activation, 50000 ms is used as
		// given, and 8000 ms falls back to 3000 ms.
		if (isImported(data.getVCID()) == false && data.getWorkflowSetupModel().isAutoActivate()) {
			if (data.getTempStartupDelay() > 100000) {
				// Safety startup time is higher than 100 s
				strLog.append("<div>The workflow was set to auto activate but the temporary delay was set to stop this activation</div>");
			} else {
				long lDelay = data.getTempStartupDelay() > 10000 ? data.getTempStartupDelay() : 3000;
				strLog.append("<div>The workflow was set to auto activate, activation delay is set to " + lDelay + " ms</div>");
				mapStart.put(data.getVCID(), lDelay);
			}
			// The temporary delay is reset to 5000 ms whenever auto activation applies, even when
			// it was blocked.
			data.setTempStartupDelay(5000);
		} else {
			strLog.append("<div>The workflow was not set to auto activate</div>");
		}
		// The change time moves only if the resets above altered the model, and only then is the
		// model saved through change.
		if (lUpdate != data.getLatestChangeTime().longValue()) {
			log(Level.FINE, "Add updates initial changes");
			change(data, null, true);
		} else {
			log(Level.FINE, "Add no need for update");
		}
		log(levelLog, LUtil.logWrapCollapsible("Added workflow " + data.getName(), strLog.toString()));
		getListenerDataChange().setEnabled(true);
		try {
			Thread.sleep(20);
		} catch (Exception e) {

		}
		// Activation runs last, after the listener is back on and a short pause. The map holds at
		// most this model's VCID.
		for (String strKey : mapStart.keySet()) {
			setWorkflowRunning(strKey, true, mapStart.get(strKey));
		}
	}

	@Override
	protected void dataModelRemoved(ServerLiveWorkflowModel data) {
		setWorkflowRunning(data.getVCID(), false, 0l);
	}

	private List<String> getImportedVCID() {
		if (mlstImportedVCID == null) {
			mlstImportedVCID = new ArrayList<String>();
		}
		return mlstImportedVCID;
	}

	@Override
	protected String getManagerName() {
		return "live workflow";
	}

	@Override
	public void initImpl() {
		super.initImpl();

		// Setup automatic updates for setup model changes
		CorbitServer.getWorkflowManager().addManagerListener(new ServerManagerListener<ServerWorkflowSetupModel>() {

			@Override
			public void managerDataAdded(ServerWorkflowSetupModel mod) {
				addFromSetupModel(mod);
			}

			@Override
			public void managerDataChanged(ServerWorkflowSetupModel mod) {
				if (getDataWithVCID(mod.getVCID()) == null) {
					addFromSetupModel(mod);
				}
			}

			@Override
			public void managerDataRemoved(ServerWorkflowSetupModel mod) {
				removeDataWithVCID(mod.getVCID(), "", true);
			}
		});
		// Existing setup models are added after the listener is registered. addFromSetupModel
		// skips any VCID that is already present.
		for (ServerWorkflowSetupModel mod : CorbitServer.getWorkflowManager().getDataModels()) {
			addFromSetupModel(mod);
		}
		// Handlers stored with status SUSPENDED are handed to the handler manager's suspension
		// thread, one wrapper each.
		List<ServerHandlingModel> lstHandler = CorbitServer.getHandlerManager().getItems(null, null, null, Arrays.asList(HandlingStatus.SUSPENDED), -1, null);
		if (lstHandler.size() > 0) {
			log(Level.INFO, "Loaded suspended handlers: #" + lstHandler.size());
		}
		for (ServerHandlingModel handler : lstHandler) {
			CorbitServer.getHandlerManager().getSuspensionThread().addSuspended(new WorkflowHandlerManager.SuspensionWrapper(handler));
			log(Level.FINE, "Loaded suspended handler " + handler.getName());
		}
		lstHandler = null;
	}

	private boolean isImported(String strVCID) {
		return getImportedVCID().contains(strVCID);
	}

	@Override
	protected List<ServerLiveWorkflowModel> loadFromBackend() throws IOException {
		return new ArrayList<ServerLiveWorkflowModel>();
	}

	@Override
	public ServerLiveWorkflowModel remove(ServerLiveWorkflowModel data, String strUserVCID, boolean fSaveToBackend) throws SQLException, TransformerException,
			IOException {
		synchronized (getActions()) {
			new ActionRemove(data, strUserVCID, fSaveToBackend).performAction();
		}
		return data;
	}

	@Override
	protected void removeFromBackend(ServerLiveWorkflowModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
	}

	@Override
	protected void saveToBackend(ServerLiveWorkflowModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
	}

	public void setImported(String strVCID) {
		getImportedVCID().add(strVCID);
	}

	/**
	 * Activates or deactivates the workflow with the given VCID. A workflow
	 * that is still stopping for a restart is resumed instead of activated.
	 * 
	 * @param strVCID
	 * @param fRun
	 * @param lDelay
	 *            startup delay in ms
	 * @return the workflow model, or null if none was found
	 */
	public ServerLiveWorkflowModel setWorkflowRunning(String strVCID, boolean fRun, long lDelay) {
		ServerLiveWorkflowModel mod = null;
		mod = getDataWithVCID(strVCID);
		getDelegate().log(Level.FINEST, "Sets workflow <b>" + (mod != null ? mod.getName() : strVCID) + "</b> " + (fRun ? "running" : "stopping"));
		if (mod != null) {
			if (fRun) {
				// A workflow is resumed only when its thread is still alive and it is stopping for
				// a restart. In every other case it is activated with the delay.
				if (mod.getWorkflowThread().isAlive() == true && mod.getRunningState() == StationRunningState.RESTARTS_STOPPING) {
					getDelegate().log(
							Level.INFO,
							LogUtil.wrapCollapsible("Resumes workflow <b>" + mod.getName() + "</b>", mod.toHTMLString(), null, "btn-outline-success"));
					mod.getWorkflowThread().resumeWorkflow();
				} else {
					getDelegate().log(
							Level.INFO,
							LogUtil.wrapCollapsible("Activates workflow " + mod.getName() + (lDelay > 0 ? " with startup delay of " + (lDelay / 1000) + " s" : ""),
									mod.toHTMLString(), null, "btn-outline-success"));
					mod.setActive(true, lDelay);
				}
			} else {
				getDelegate()
						.log(Level.INFO, LogUtil.wrapCollapsible("Deactivates workflow <b>" + mod.getName() + "</b>", mod.toHTMLString(), null, "btn-outline-warning"));
				mod.setActive(false, 0);
			}
		}
		return mod;
	}
}
