package se.obmevo.corbit.common.wcomponent.source;

import java.io.File;
import java.util.List;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Multi-folder source: scans several hot folders (optionally their subfolders) for files.
 */
public class SourceMultiFolderModel extends AWorkflowSourceModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_HOTFOLDER_PATH_LIST = "hotfolderPathList";
	public static final String P_IGNORE_INVISIBLE = "ignoreInvisible";
	public static final String P_IGNORE_ZERO_SIZED = "ignoreZeroSized";
	public static final String P_SCAN_SUBFOLDERS = "scanSubfolders";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_SOURCE_MULTIFOLDER;
	}

	/**
	 * Returns the number of entries in the folder; 0 when it can not be listed.
	 */
	@Override
	public int getFolderFileCount(String strFolder) {
		String[] rgstr = new File(strFolder).list();
		return rgstr == null ? 0 : rgstr.length;
	}

	/**
	 * Returns the hot folders in the order they were set up.
	 */
	public List<String> getHotfolderPaths() {
		return getList(P_HOTFOLDER_PATH_LIST);
	}

	/**
	 * Returns whether the file path exists.
	 */
	@Override
	public boolean hasFile(String strFile) {
		return strFile != null && new File(strFile).exists();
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
}
