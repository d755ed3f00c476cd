package se.obmevo;

/**
 * ImageMagick's JPEG DCT methods (-define jpeg:dct-method); NONE sets none.
 */
public enum ImageMagickDCT {
	NONE(""),
	FAST("fast"),
	FLOAT("float"),
	INT("int");

	private final String mstrValue;

	private ImageMagickDCT(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
