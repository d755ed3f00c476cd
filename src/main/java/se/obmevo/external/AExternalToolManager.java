/*
 * Keeps an observable list of tools whose change listener attaches one shared forwarding listener
 * to each tool added and detaches it from each tool removed, while mirroring the tool IDs into a
 * second list. The forwarder copies the manager's listener list before each call, so listeners may
 * add or remove themselves during an event. Lookups and edits of the tool list lock on the list
 * itself. change applies a setup to a tool, optionally with that tool's events kept from the
 * listeners.
 */
package se.obmevo.external;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.w3c.dom.Element;

/**
 * Holds the external tools and hands every tool event on to the manager's listeners. A tool
 * added to the list, whichever way, is heard.
 */
public abstract class AExternalToolManager
{
	private ObservableList<IExternalTool> mlstTool;
	/**
	 * Filled only by the tool list's listener, in the order tools are added; a removal drops the
	 * first equal ID.
	 */
	private ObservableList<String> mlstToolID;
	private final List<ExternalToolManagerListener> mlstListener = new ArrayList<>();
	/**
	 * A single instance shared by all tools; the tool passed in tells listeners which one changed.
	 */
	private final ExternalToolListener mlistenerTool = new ExternalToolListener()
	{
		public void externalToolSetupChanged(IExternalTool tool)
		{
			for (ExternalToolManagerListener l : listeners())
				l.externalToolSetupChanged(tool);
		}

		public void externalToolStatusChanged(IExternalTool tool)
		{
			for (ExternalToolManagerListener l : listeners())
				l.externalToolStatusChanged(tool);
		}

		public void externalToolVersionChanged(IExternalTool tool)
		{
			for (ExternalToolManagerListener l : listeners())
				l.externalToolVersionChanged(tool);
		}
	};

	/** The IDs of the tools that components use. */
	public abstract ObservableList<String> getAllExternalToolsUsed();

	public ObservableList<IExternalTool> getAllExternalTools()
	{
		if (mlstTool == null)
		{
			mlstTool = FXCollections.observableArrayList();
			mlstTool.addListener((ListChangeListener<IExternalTool>) c ->
			{
				while (c.next())
				{
					for (IExternalTool tool : c.getRemoved())
					{
						tool.removeExternalToolListener(mlistenerTool);
						// In each change, removals are handled before additions, so a replaced
						// tool's ID leaves before the new one's ID is added.
						getAllExternalToolIDs().remove(tool.getExternalToolID());
					}
					for (IExternalTool tool : c.getAddedSubList())
					{
						tool.addExternalToolListener(mlistenerTool);
						getAllExternalToolIDs().add(tool.getExternalToolID());
					}
				}
			});
		}
		return mlstTool;
	}

	public ObservableList<String> getAllExternalToolIDs()
	{
		if (mlstToolID == null)
			mlstToolID = FXCollections.observableArrayList();
		return mlstToolID;
	}

	/** Null when no tool has the ID. */
	public IExternalTool getExternalTool(String strToolID)
	{
		// Locks on the list object, the same lock that addExternalTool and removeExternalTool
		// take, and returns the first tool with the ID in list order.
		synchronized (getAllExternalTools())
		{
			for (IExternalTool tool : getAllExternalTools())
				if (tool.getExternalToolID().equals(strToolID))
					return tool;
		}
		return null;
	}

	public void addExternalTool(IExternalTool tool)
	{
		synchronized (getAllExternalTools())
		{
			// A tool already present (by equals) is not added again, so it is not listened to
			// twice.
			if (!getAllExternalTools().contains(tool))
				getAllExternalTools().add(tool);
		}
	}

	public void removeExternalTool(IExternalTool tool)
	{
		synchronized (getAllExternalTools())
		{
			getAllExternalTools().remove(tool);
		}
	}

	/**
	 * Applies a setup to the tool with the ID and, when fNotify, tells the listeners the setup
	 * changed.
	 */
	public void change(String strToolID, Element elSetup, boolean fReadVersion, boolean fReadStatus, boolean fNotify)
	{
		// An unknown ID does nothing.
		IExternalTool tool = getExternalTool(strToolID);
		if (tool == null)
			return;
		// With fNotify false, the forwarder is taken off during setSetupXML, so the setup, version
		// and status events the tool fires then do not reach the manager's listeners; it is put
		// back afterwards.
		if (!fNotify)
			tool.removeExternalToolListener(mlistenerTool);
		tool.setSetupXML(elSetup, fReadVersion, fReadStatus);
		if (!fNotify)
			tool.addExternalToolListener(mlistenerTool);
	}

	public void addExternalToolManagerListener(ExternalToolManagerListener listener)
	{
		synchronized (mlstListener)
		{
			if (!mlstListener.contains(listener))
				mlstListener.add(listener);
		}
	}

	public void removeExternalToolManagerListener(ExternalToolManagerListener listener)
	{
		synchronized (mlstListener)
		{
			mlstListener.remove(listener);
		}
	}

	protected void fireExternalToolUsageChanged()
	{
		// A snapshot, so later changes to the used list do not alter what listeners got.
		List<String> lst = new ArrayList<>(getAllExternalToolsUsed());
		for (ExternalToolManagerListener l : listeners())
			l.externalToolUsageChanged(lst);
	}

	private List<ExternalToolManagerListener> listeners()
	{
		synchronized (mlstListener)
		{
			// The copy is made under the lock, so listeners are called without holding it.
			return new ArrayList<>(mlstListener);
		}
	}
}
