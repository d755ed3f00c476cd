package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One system backup on the server: its name, the time stamp of the backup such as
 * "2024-05-02 14.30.05", and the tables it holds.
 */
public class SystemBackupItem
{
	private String mstrName = "";
	private final List<String> mlstTable = new ArrayList<String>();

	public String getName()
	{
		return mstrName;
	}

	public void setName(String strName)
	{
		mstrName = strName == null ? "" : strName;
	}

	public List<String> tableItems()
	{
		return mlstTable;
	}

	/**
	 * The date part of the name, "2024-05-02" in the example.
	 */
	public String getDate()
	{
		int i = mstrName.indexOf(' ');
		return i < 0 ? mstrName : mstrName.substring(0, i);
	}

	/**
	 * The time part of the name, "14.30.05" in the example; "" without one.
	 */
	public String getTime()
	{
		int i = mstrName.indexOf(' ');
		return i < 0 ? "" : mstrName.substring(i + 1);
	}

	@Override
	public String toString()
	{
		return mstrName;
	}
}
