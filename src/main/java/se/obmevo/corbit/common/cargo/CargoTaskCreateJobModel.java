package se.obmevo.corbit.common.cargo;

/**
 * Task that creates a job with a profile, holding the item's files unless an empty job is asked
 * for. Email attachments may be collected into one job made when the email itself arrives.
 */
public class CargoTaskCreateJobModel extends CargoTaskGeneralModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_PROFILE_ID		= "profileID";
	private static final String	P_CREATE_EMPTY_JOB	= "createEmptyJob";
	private static final String	P_COLLECT_ATTACHMENTS	= "collectEmailAttachmentsInOneJob";
	private static final String	P_UPLOAD_FILES		= "uploadFiles";

	public int getProfileID() {
		return getIntProperty(P_PROFILE_ID);
	}

	public boolean isCollectingEmailAttachmentsInOneJob() {
		return "true".equals(getModelProperty(P_COLLECT_ATTACHMENTS, "false"));
	}

	public boolean isCreatingEmptyJob() {
		return "true".equals(getModelProperty(P_CREATE_EMPTY_JOB, "false"));
	}

	public void setCollectEmailAttachmentsInOneJob(boolean fCollect) {
		setModelProperty(P_COLLECT_ATTACHMENTS, String.valueOf(fCollect), false);
	}

	public void setCreateEmptyJob(boolean fEmpty) {
		setModelProperty(P_CREATE_EMPTY_JOB, String.valueOf(fEmpty), false);
	}

	public void setProfileID(int iID) {
		setModelProperty(P_PROFILE_ID, String.valueOf(iID), false);
	}

	public void setUploadFiles(boolean fUpload) {
		setModelProperty(P_UPLOAD_FILES, String.valueOf(fUpload), false);
	}
}
