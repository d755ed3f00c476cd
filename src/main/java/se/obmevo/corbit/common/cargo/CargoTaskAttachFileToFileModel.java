package se.obmevo.corbit.common.cargo;

/**
 * Task that attaches a local file, under a name, to a file already on the server.
 */
public class CargoTaskAttachFileToFileModel extends CargoTaskGeneralModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_ATTACHMENT_PATH	= "attachmentPath";
	private static final String	P_ATTACHMENT_NAME	= "attachmentName";

	public String getAttachmentName() {
		return getModelProperty(P_ATTACHMENT_NAME, "");
	}

	public String getAttachmentPath() {
		return getModelProperty(P_ATTACHMENT_PATH, "");
	}

	public void setAttachmentName(String strName) {
		setModelProperty(P_ATTACHMENT_NAME, strName, false);
	}

	public void setAttachmentPath(String strPath) {
		setModelProperty(P_ATTACHMENT_PATH, strPath, false);
	}
}
