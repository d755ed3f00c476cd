package se.obmevo;

/**
 * ImageMagick colorspaces, by the names ImageMagick uses; NONE leaves the colorspace.
 */
public enum Colorspace {
	NONE(""),
	CMY("CMY"),
	CMYK("CMYK"),
	GRAY("Gray"),
	HSB("HSB"),
	HSL("HSL"),
	HWB("HWB"),
	LAB("Lab"),
	LOG("Log"),
	OHTA("OHTA"),
	REC601YCBCR("Rec601YCbCr"),
	REC709YCBCR("Rec709YCbCr"),
	RGB("RGB"),
	SCRGB("scRGB"),
	SRGB("sRGB"),
	TRANSPARENT("Transparent"),
	XYZ("XYZ"),
	YCBCR("YCbCr"),
	YCC("YCC"),
	YIQ("YIQ"),
	YPBPR("YPbPr"),
	YUV("YUV");

	/**
	 * The colorspace of the name; NONE for null or an unknown name.
	 */
	public static Colorspace parse(String strValue) {
		for (Colorspace cs : values()) if (cs.mstrValue.equals(strValue)) return cs;
		return NONE;
	}

	private final String mstrValue;

	private Colorspace(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
