package se.obmevo.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * A stored, versioned model. The VCID names the component through all its versions, the VIID
 * this instance; both are created when missing.
 */
public abstract class AVersionModel extends APropertyModel implements IVersionModel {
	private static final long serialVersionUID = 1L;

	public static final String P_VCID = "vcid";
	public static final String P_VIID = "viid";
	public static final String P_VERSION = "version";
	public static final String P_DATABASE_ID = "databaseID";
	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_MODIFICATION_TIME = "modificationTime";

	@Override
	protected void checkModelPropertiesImpl() {
		super.checkModelPropertiesImpl();
		getVCID();
		getVIID();
	}

	/**
	 * A copy that is a new component: it gets its own VCID and VIID.
	 */
	@Override
	public <T> T createCopy() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, IOException {
		T mod = super.createCopy();
		((AVersionModel) mod).setVCID(UUID.randomUUID().toString());
		((AVersionModel) mod).setVIID(UUID.randomUUID().toString());
		return mod;
	}

	/**
	 * The XML always carries the VCID and VIID, so every copy read from it names the same
	 * component.
	 */
	@Override
	public Element toXML() throws IOException {
		getVCID();
		getVIID();
		return super.toXML();
	}

	/**
	 * Models are the same component when their VCIDs are equal, whatever their version or
	 * instance. A model without VCID is only equal to itself; no VCID is created here.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		String strVCID = getModelProperty(P_VCID, "");
		return !strVCID.isEmpty() && o instanceof AVersionModel && strVCID.equals(((AVersionModel) o).getModelProperty(P_VCID, ""));
	}

	@Override
	public int hashCode() {
		String strVCID = getModelProperty(P_VCID, "");
		return strVCID.isEmpty() ? System.identityHashCode(this) : strVCID.hashCode();
	}

	public int getDatabaseID() {
		return parseInt(getModelProperty(P_DATABASE_ID, "0"));
	}

	public long getModificationTime() {
		try {
			return Long.parseLong(getModelProperty(P_MODIFICATION_TIME, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getVCID() {
		String str = getModelProperty(P_VCID, "");
		if (str.isEmpty()) {
			str = UUID.randomUUID().toString();
			setVCID(str);
		}
		return str;
	}

	public int getVersion() {
		return parseInt(getModelProperty(P_VERSION, "0"));
	}

	public String getVIID() {
		String str = getModelProperty(P_VIID, "");
		if (str.isEmpty()) {
			str = UUID.randomUUID().toString();
			setVIID(str);
		}
		return str;
	}

	public boolean isDatabaseDeleted() {
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	private static int parseInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setDatabaseDeleted(boolean fDeleted) {
		setModelProperty(P_DATABASE_DELETED, String.valueOf(fDeleted), false);
	}

	public void setDatabaseID(int iID) {
		setModelProperty(P_DATABASE_ID, String.valueOf(iID), false);
	}

	public void setModificationTime(long lTime) {
		setModelProperty(P_MODIFICATION_TIME, String.valueOf(lTime), false);
	}

	public void setVCID(String strVCID) {
		setModelProperty(P_VCID, strVCID, false);
	}

	public void setVersion(int iVersion) {
		setModelProperty(P_VERSION, String.valueOf(iVersion), false);
	}

	public void setVIID(String strVIID) {
		setModelProperty(P_VIID, strVIID, false);
	}
}
