package se.obmevo.corbit.common;

/**
 * Categories of setup data broadcast to the clients ("setupCategory" message property).
 */
public enum SetupCategory
{
	CARGO_SERVER("cargoServer"),
	EXTERNAL_TOOL("externalTool"),
	GAM_SERVER("gamServer"),
	IPTC("iptc"),
	PORTFOLIO_SERVER("portfolioServer"),
	SMTP("smtp"),
	SYSTEM_BUCKET("systemBucket"),
	USER("user"),
	WORKFLOW("workflow"),
	WORKFLOW_COMPONENT("workflowComponent"),
	XMP("xmp");
	
	/**
	 * Returns the category of the value, or null when none matches.
	 */
	public static SetupCategory parse(String strValue)
	{
		for (SetupCategory cat : values()) if (cat.getValue().equals(strValue)) return cat;
		return null;
	}
	
	
	private final String mstrValue;
	
	private SetupCategory(String strValue)
	{
		mstrValue = strValue;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
}
