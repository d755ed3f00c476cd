package se.obmevo.corbit.common.cargo;

/**
 * Task that uploads the item's file into a job, with a status and a location on the server.
 */
public class CargoTaskAddFileToJobModel extends CargoTaskGeneralModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_FILE_STATUS_ID	= "fileStatusID";
	private static final String	P_FILE_LOCATION		= "fileLocation";

	public String getFileLocation() {
		return getModelProperty(P_FILE_LOCATION, "");
	}

	public int getFileStatusID() {
		return getIntProperty(P_FILE_STATUS_ID);
	}

	public void setFileLocation(String strLocation) {
		setModelProperty(P_FILE_LOCATION, strLocation, false);
	}

	public void setFileStatusID(int iID) {
		setModelProperty(P_FILE_STATUS_ID, String.valueOf(iID), false);
	}
}
