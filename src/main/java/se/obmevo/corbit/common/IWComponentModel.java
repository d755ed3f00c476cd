package se.obmevo.corbit.common;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import se.obmevo.core.IVersionModel;
import se.obmevo.core.NotificationHolder;

/**
 * A workflow component (source, filter or action). Its setup is stored as XML, the same on
 * client and server; the class ID selects the class that reads it.
 */
public interface IWComponentModel extends IVersionModel, NotificationHolder, TransferContainer {
	/**
	 * Returns whether this class can build a component stored under the class ID.
	 */
	public boolean canCreateFromClassID(String strClassID);

	/**
	 * Returns a new component of the same class with the same setup.
	 */
	public <T> T createCopy() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, IOException;

	public WorkflowComponentCategoryType getCategory();

	public String getClassID();

	/**
	 * Returns the type name shown by the client.
	 */
	public String getClientTypeName();

	/**
	 * Returns the UID of the input connector, or null when the component has none.
	 */
	public String getConnectorInputUID();

	public List<String> getConnectorOutputUIDs();

	public String getDescription();

	/**
	 * Returns the IDs of the external tools the component runs.
	 */
	public List<String> getExternalToolsNeeded();

	public IWComponentLogUtil getLogUtil();

	/**
	 * Returns the errors the component can report, each with its own error connector.
	 */
	public List<WorkflowRuntimeError> getPossibleErrors();

	public List<String> getSupportedClassIDs();

	public TemporaryLogger getTemporaryLogger();

	/**
	 * Returns an ID unique to this instance of the component.
	 */
	public String getUID();

	public void setDescription(String strDescription);

	public void setLogUtil(IWComponentLogUtil logutil);

	/**
	 * Silent models fire no property change events.
	 */
	public void setSilent(boolean fSilent);

	public void setTemporaryLogger(TemporaryLogger logger);
}
