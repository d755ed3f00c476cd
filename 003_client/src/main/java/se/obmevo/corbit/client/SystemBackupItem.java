package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One system backup on the server: its name, such as "Corbit backup - 2024-05-02 14.30.05", and the
 * tables it holds.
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
	 * The date part of the stamp that ends the name, "2024-05-02" in the example.
	 */
	public String getDate()
	{
		String strStamp = getStamp();
		int i = strStamp.indexOf(' ');
		return i < 0 ? strStamp : strStamp.substring(0, i);
	}

	/**
	 * The time part of the stamp that ends the name, "14.30.05" in the example; "" without one.
	 */
	public String getTime()
	{
		String strStamp = getStamp();
		int i = strStamp.indexOf(' ');
		return i < 0 ? "" : strStamp.substring(i + 1);
	}

	private String getStamp()
	{
		int i = mstrName.lastIndexOf(" - ");
		return i < 0 ? mstrName : mstrName.substring(i + 3);
	}

	@Override
	public String toString()
	{
		return mstrName;
	}
}
