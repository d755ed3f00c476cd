package se.obmevo.corbit.client;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * The server's license as the client shows it (the holder is not shown): type 1 is not activated, 2 a full license and 3 a
 * demo that ends at the given time (milliseconds).
 */
public class LicenseInformation
{
	private static final int TYPE_NOT_ACTIVATED = 1;
	private static final int TYPE_FULL = 2;
	private static final int TYPE_DEMO = 3;

	private final IntegerProperty mpropLicenseType = new SimpleIntegerProperty(this, "license type", TYPE_NOT_ACTIVATED);
	private final LongProperty mpropLicenseDemoEnd = new SimpleLongProperty(this, "license demo end", 0L);

	/**
	 * Values that are missing or not numbers leave the type as not activated and the end time at 0.
	 */
	public LicenseInformation(String strType, String strHolder, String strDemoEndTime)
	{
		try
		{
			mpropLicenseType.set(Integer.parseInt(strType.trim()));
		}
		catch (NullPointerException | NumberFormatException e)
		{
		}
		try
		{
			mpropLicenseDemoEnd.set(Long.parseLong(strDemoEndTime.trim()));
		}
		catch (NullPointerException | NumberFormatException e)
		{
		}
	}

	public boolean isDemoLicense()
	{
		return mpropLicenseType.get() == TYPE_DEMO;
	}

	public boolean isFullLicense()
	{
		return mpropLicenseType.get() == TYPE_FULL;
	}

	public LongProperty licenseDemoEndProperty()
	{
		return mpropLicenseDemoEnd;
	}

	public IntegerProperty licenseTypeProperty()
	{
		return mpropLicenseType;
	}
}
