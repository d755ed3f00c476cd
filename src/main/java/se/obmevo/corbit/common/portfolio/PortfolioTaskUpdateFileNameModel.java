/*
 * Adds a file name to the general asset task, stored under the "fileName" key and read back as an
 * empty string when unset.
 */
package se.obmevo.corbit.common.portfolio;

public class PortfolioTaskUpdateFileNameModel extends PortfolioTaskAssetGeneralModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_FILE_NAME			= "fileName";
	
	
	public String getFileName() {
		return getModelProperty(P_FILE_NAME, "");
	}
	
	
	public void setFileName(String fileName) {
		setModelProperty(P_FILE_NAME, fileName, false);
	}
}
