package se.obmevo.corbit.common.cargo;

/**
 * Task that updates a file found by ID or name with the item's file, status, location and
 * metadata. When the server has no such file, the action with the given VCID may add it.
 */
public class CargoTaskUpdateFileModel extends CargoTaskGeneralModel {
	private static final long	serialVersionUID		= 1L;
	private static final String	P_FILE_STATUS_ID		= "fileStatusID";
	private static final String	P_FILE_LOCATION			= "fileLocation";
	private static final String	P_ADD_FILE_ACTION_VCID	= "addFileActionVCID";
	private static final String	P_UPDATE_THUMBNAIL		= "updateThumbnail";

	public String getAddFileActionVCID() {
		return getModelProperty(P_ADD_FILE_ACTION_VCID, "");
	}

	public String getFileLocation() {
		return getModelProperty(P_FILE_LOCATION, "");
	}

	public int getFileStatusID() {
		return getIntProperty(P_FILE_STATUS_ID);
	}

	public void setAddFileActionVCID(String strVCID) {
		setModelProperty(P_ADD_FILE_ACTION_VCID, strVCID, false);
	}

	public void setFileLocation(String strLocation) {
		setModelProperty(P_FILE_LOCATION, strLocation, false);
	}

	public void setFileStatusID(int iID) {
		setModelProperty(P_FILE_STATUS_ID, String.valueOf(iID), false);
	}

	public void setUpdateThumbnail(boolean fUpdate) {
		setModelProperty(P_UPDATE_THUMBNAIL, String.valueOf(fUpdate), false);
	}
}
