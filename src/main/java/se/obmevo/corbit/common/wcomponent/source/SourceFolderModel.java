package se.obmevo.corbit.common.wcomponent.source;

import java.io.File;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Folder source: scans one hot folder (optionally its subfolders) for files.
 */
public class SourceFolderModel extends AWorkflowSourceModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_HOTFOLDER = "hotfolder";
	public static final String P_HANDLE_IN_MOD_TIME_ORDER = "handleInModTimeOrder";
	public static final String P_IGNORE_INVISIBLE = "ignoreInvisible";
	public static final String P_IGNORE_ZERO_SIZED = "ignoreZeroSized";
	public static final String P_SCAN_SUBFOLDERS = "scanSubfolders";

	/**
	 * Takes over the folder settings of the import wizard (the wizard asks what is handled, the
	 * model keeps what is ignored).
	 */
	@Override
	protected void applyTransferChange(String strKey, String strText, boolean fSelected) {
		super.applyTransferChange(strKey, strText, fSelected);
		if ("source.folder.path".equals(strKey) && strText != null) setHotfolder(strText);
		if ("source.folder.scanSubfolders".equals(strKey)) setScanSubfolders(fSelected);
		if ("source.folder.handleInvisible".equals(strKey)) setIgnoreInvisible(!fSelected);
		if ("source.folder.handleZeroSized".equals(strKey)) setIgnoreZeroSized(!fSelected);
		if ("source.folder.handleModTimeOrder".equals(strKey)) setHandleInModTimeOrder(fSelected);
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_SOURCE_FOLDER;
	}

	/**
	 * Returns the number of entries in the folder; 0 when it can not be listed.
	 */
	@Override
	public int getFolderFileCount(String strFolder) {
		String[] rgstr = new File(strFolder).list();
		return rgstr == null ? 0 : rgstr.length;
	}

	public String getHotfolder() {
		return getModelProperty(P_HOTFOLDER, "");
	}

	/**
	 * Returns whether the file path exists.
	 */
	@Override
	public boolean hasFile(String strFile) {
		return strFile != null && new File(strFile).exists();
	}

	/**
	 * Returns whether detected files are handled oldest first (otherwise by name).
	 */
	public boolean isHandlingInModTimeOrder() {
		return "true".equals(getModelProperty(P_HANDLE_IN_MOD_TIME_ORDER, "false"));
	}

	public boolean isIgnoringInvisible() {
		return "true".equals(getModelProperty(P_IGNORE_INVISIBLE, "true"));
	}

	public boolean isIgnoringZeroSized() {
		return "true".equals(getModelProperty(P_IGNORE_ZERO_SIZED, "true"));
	}

	public boolean isScanSubfolders() {
		return "true".equals(getModelProperty(P_SCAN_SUBFOLDERS, "false"));
	}

	public void setHandleInModTimeOrder(boolean f) {
		setModelProperty(P_HANDLE_IN_MOD_TIME_ORDER, f ? "true" : "false", false);
	}

	public void setHotfolder(String strFolder) {
		setModelProperty(P_HOTFOLDER, strFolder, false);
	}

	public void setIgnoreInvisible(boolean f) {
		setModelProperty(P_IGNORE_INVISIBLE, f ? "true" : "false", false);
	}

	public void setIgnoreZeroSized(boolean f) {
		setModelProperty(P_IGNORE_ZERO_SIZED, f ? "true" : "false", false);
	}

	public void setScanSubfolders(boolean f) {
		setModelProperty(P_SCAN_SUBFOLDERS, f ? "true" : "false", false);
	}
}
