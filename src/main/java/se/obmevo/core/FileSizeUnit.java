package se.obmevo.core;

/**
 * File size units in steps of 1024, with the suffix ImageMagick takes for sizes.
 */
public enum FileSizeUnit {
	BYTE("byte", "", 1L),
	KB("kb", "KB", 1024L),
	MB("mb", "MB", 1024L * 1024),
	GB("gb", "GB", 1024L * 1024 * 1024);

	/**
	 * The unit of the value; BYTE for null or an unknown value.
	 */
	public static FileSizeUnit parse(String strValue) {
		for (FileSizeUnit unit : values()) if (unit.mstrValue.equals(strValue)) return unit;
		return BYTE;
	}

	private final String mstrValue;
	private final String mstrShortValue;
	private final long mlBytes;

	private FileSizeUnit(String strValue, String strShortValue, long lBytes) {
		mstrValue = strValue;
		mstrShortValue = strShortValue;
		mlBytes = lBytes;
	}

	public long bytesMultiplyer() {
		return mlBytes;
	}

	public String getShortValue() {
		return mstrShortValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
