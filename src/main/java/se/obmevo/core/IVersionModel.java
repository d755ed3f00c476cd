package se.obmevo.core;

import javafx.beans.property.LongProperty;

/**
 * A stored model: its VCID names the component through all its saved versions, its VIID this
 * instance.
 */
public interface IVersionModel extends IPropertyModel {
	public LongProperty latestChangeTimeProperty();

	public int getDatabaseID();

	public String getVCID();

	public int getVersion();

	public String getVIID();

	public boolean isDatabaseDeleted();

	public void setDatabaseDeleted(boolean fDeleted);

	public void setDatabaseID(int iID);

	public void setModificationTime(long lTime);

	public void setVCID(String strVCID);

	public void setVersion(int iVersion);

	public void setVIID(String strVIID);
}
