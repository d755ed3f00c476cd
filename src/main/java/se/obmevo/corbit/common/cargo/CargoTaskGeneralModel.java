package se.obmevo.corbit.common.cargo;

import javafx.collections.ObservableList;

import se.obmevo.core.AVersionModel;

/**
 * What every Cargo task may name: the job, the file (by ID or name) and the metadata values to
 * set on job and file. Texts may hold macros.
 */
public class CargoTaskGeneralModel extends AVersionModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_JOB_ID			= "jobID";
	private static final String	P_FILE_ID			= "fileID";
	private static final String	P_FILE_NAME			= "fileName";
	private static final String	P_JOB_METADATA		= "jobMetadataList";
	private static final String	P_FILE_METADATA		= "fileMetadataList";

	public ObservableList<CargoMetadataModel> fileMetadata() {
		return getList(P_FILE_METADATA);
	}

	public String getFileID() {
		return getModelProperty(P_FILE_ID, "");
	}

	public String getFileName() {
		return getModelProperty(P_FILE_NAME, "");
	}

	public String getJobID() {
		return getModelProperty(P_JOB_ID, "");
	}

	public ObservableList<CargoMetadataModel> jobMetadata() {
		return getList(P_JOB_METADATA);
	}

	public void setFileID(String strID) {
		setModelProperty(P_FILE_ID, strID, false);
	}

	public void setFileName(String strName) {
		setModelProperty(P_FILE_NAME, strName, false);
	}

	public void setJobID(String strID) {
		setModelProperty(P_JOB_ID, strID, false);
	}

	protected int getIntProperty(String strKey) {
		try {
			return Integer.parseInt(getModelProperty(strKey, "-1"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
