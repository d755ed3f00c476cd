/*
 * Serializable record of a backup: a name, the table names it covers and a completion flag.
 * getName and tables create their values on first access, so neither returns null.
 */
package se.obmevo.corbit.core.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackupItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mstrName;
	private List<String> mlstTable;
	private boolean mfComplete;
	
	public void addTable(String strTable)
	{
		tables().add(strTable);
	}
	
	public String getName()
	{
		if (mstrName == null)
		{
			mstrName = "";
		}
		return mstrName;
	}
	
	public boolean isComplete()
	{
		return mfComplete;
	}
	
	public void setComplete(boolean f)
	{
		mfComplete = f;
	}
	
	public void setName(String strName)
	{
		mstrName = strName;
	}
	
	public List<String> tables()
	{
		if (mlstTable == null)
		{
			mlstTable = new ArrayList<String>();
		}
		return mlstTable;
	}
}
