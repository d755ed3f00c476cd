/*
 * Describes the pdfToolbox command line program as an external tool and adds two setup values, a
 * user profile path and a temporary folder, which travel with the tool's setup XML through
 * writeSetup and readSetup.
 */
package se.obmevo.external.pdftoolbox;

import org.w3c.dom.Element;

import se.obmevo.external.AbstractExternalTool;

/**
 * The callas pdfToolbox command line program, with its profile and temporary folders.
 */
public abstract class CallasPDFToolbox extends AbstractExternalTool
{
	private String mstrUserProfilePath = "";
	private String mstrTempFolder = "";

	protected CallasPDFToolbox()
	{
		super("callas-pdftoolbox", "callas pdfToolbox", "pdfToolbox", "--version");
	}

	public String getUserProfilePath() { return mstrUserProfilePath; }
	public String getTempFolder() { return mstrTempFolder; }
	/**
	 * Null is stored as empty text, so both getters never return null.
	 */
	public void setUserProfilePath(String strPath) { mstrUserProfilePath = strPath == null ? "" : strPath; }
	public void setTempFolder(String strPath) { mstrTempFolder = strPath == null ? "" : strPath; }

	@Override
	protected void writeSetup(Element elSetup)
	{
		addValue(elSetup, "userProfilePath", getUserProfilePath());
		addValue(elSetup, "tempFolder", getTempFolder());
	}

	/**
	 * The keys must match those that writeSetup writes, or the values are lost when the setup goes
	 * from server to client and back.
	 */
	@Override
	protected void readSetup(Element elSetup)
	{
		setUserProfilePath(getValue(elSetup, "userProfilePath", ""));
		setTempFolder(getValue(elSetup, "tempFolder", ""));
	}
}
