package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.event.EventListenerList;

import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.util.LogUtil;

/**
 * Base of all workflow components. The setup lives in the model properties, so the XML that the
 * client writes is what the server stores and reads back; the class ID is one of those
 * properties and selects the class that reads it.
 */
public abstract class AWComponentModel extends AGeneralTransferModel<AWComponentModel, AWComponentModel> implements IWComponentModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_CLASS_ID = "classID";

	// Connector UIDs

	public static final String CONNECTOR_INPUT = "input";
	public static final String CONNECTOR_PASSON = "passon";

	// Transient, temporary member variables

	private transient IWComponentLogUtil mlogutil;
	private transient TemporaryLogger mlogger;
	private transient EventListenerList mlistenerNotification;
	private transient ObservableList<NotificationData> mlstNotification;

	/**
	 * Stores the class ID, so it is written with the rest of the setup.
	 */
	public AWComponentModel() {
		String strClassID = getClassID();
		if (strClassID != null && strClassID.length() > 0) setModelProperty(P_CLASS_ID, strClassID, false);
	}

	@Override
	public void addNotificationChangeListener(NotificationChangeListener listener) {
		getListenerNotification().add(NotificationChangeListener.class, listener);
	}

	/**
	 * Takes over a value entered in the import wizard: the input's reference UID names the
	 * setting, its "text" or "selected" property holds the value.
	 */
	public void applyTransferChange(ILayoutComponent<?> input) {
		ILayoutComponentModel mod = input.getLayoutModel();
		applyTransferChange(mod.getInputReferenceUID(), mod.getModelProperty("text", null), "true".equals(mod.getModelProperty("selected", "false")));
	}

	/**
	 * Sets the name and the description; subclasses take over their own settings.
	 */
	protected void applyTransferChange(String strKey, String strText, boolean fSelected) {
		if ("general.name".equals(strKey) && strText != null) setName(strText);
		if ("general.description".equals(strKey) && strText != null) setDescription(strText);
	}

	@Override
	public boolean canCreateFromClassID(String strClassID) {
		return getSupportedClassIDs().contains(strClassID);
	}

	protected void fireNotificationsAdded(List<? extends NotificationData> lst) {
		Object[] rglistener = getListenerNotification().getListenerList();
		for (int i = 0; i < rglistener.length - 1; i += 2) {
			if (rglistener[i] == NotificationChangeListener.class) ((NotificationChangeListener) rglistener[i + 1]).notificationsAdded(lst);
		}
	}

	protected void fireNotificationsRemoved(List<? extends NotificationData> lst) {
		Object[] rglistener = getListenerNotification().getListenerList();
		for (int i = 0; i < rglistener.length - 1; i += 2) {
			if (rglistener[i] == NotificationChangeListener.class) ((NotificationChangeListener) rglistener[i + 1]).notificationsRemoved(lst);
		}
	}

	@Override
	public String getClientTypeName() {
		return getClassID();
	}

	@Override
	public String getConnectorInputUID() {
		return CONNECTOR_INPUT;
	}

	@Override
	public List<String> getExternalToolsNeeded() {
		return new ArrayList<String>();
	}

	private EventListenerList getListenerNotification() {
		if (mlistenerNotification == null) mlistenerNotification = new EventListenerList();
		return mlistenerNotification;
	}

	@Override
	public IWComponentLogUtil getLogUtil() {
		return mlogutil;
	}

	@Override
	public List<WorkflowRuntimeError> getPossibleErrors() {
		return new ArrayList<WorkflowRuntimeError>(Arrays.asList(WorkflowRuntimeError.UNKNOWN_ERROR));
	}

	@Override
	public List<String> getSupportedClassIDs() {
		return Arrays.asList(getClassID());
	}

	@Override
	public TemporaryLogger getTemporaryLogger() {
		return mlogger;
	}

	/**
	 * The instance ID (VIID) serves as the unique ID.
	 */
	@Override
	public String getUID() {
		return getVIID();
	}

	/**
	 * While the component handles an item its messages go to the temporary logger, otherwise to
	 * its own logger when it has one.
	 */
	@Override
	protected void logImpl(Level level, Object... rgMessage) {
		if (getTemporaryLogger() != null) {
			StringBuffer str = new StringBuffer();
			Throwable t = LogUtil.logMessages(str, rgMessage);
			getTemporaryLogger().log(level, str.toString(), t);
		} else if (getLogUtil() != null) {
			LogUtil.log(getLogUtil().getLogger(), level, rgMessage);
		} else {
			super.logImpl(level, rgMessage);
		}
	}

	@Override
	public ObservableList<NotificationData> notifications() {
		if (mlstNotification == null) mlstNotification = FXCollections.observableArrayList();
		return mlstNotification;
	}

	@Override
	public void removeNotificationChangeListener(NotificationChangeListener listener) {
		getListenerNotification().remove(NotificationChangeListener.class, listener);
	}

	@Override
	public void setLogUtil(IWComponentLogUtil logutil) {
		mlogutil = logutil;
	}

	@Override
	public void setTemporaryLogger(TemporaryLogger logger) {
		mlogger = logger;
	}
}
