/*
 * Serializable record of one backup: a name, a list of table names and a completion flag, with the
 * name and list created on first access.
 */
package se.obmevo.corbit.server.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackupItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String mstrName;
	private List<String> mlstTable;
	private boolean mfComplete;
	
	public BackupItem() {}
	
	/**
	 * Goes through tables() so the list exists before the first add; duplicates are kept.
	 */
	public void addTable(String str) {
		
		tables().add(str);
	}
	
	public String getName() {
		
		// A name never set, or set to null, reads back as an empty string rather than null.
		if (mstrName == null) {
			
			mstrName = "";
		}
		
		return mstrName;
	}

	public boolean isComplete() {
		
		return mfComplete;
	}
	
	public void setComplete(boolean f) {
		
		mfComplete = f;
	}

	public void setName(String strName) {
		
		mstrName = strName;
	}
	
	public List<String> tables() {
		
		if (mlstTable == null) {
			
			mlstTable = new ArrayList<String>();
		}
		
		return mlstTable;
	}
}
