package se.obmevo;

/**
 * ImageMagick dither methods (-dither); NONE sets none.
 */
public enum ImageMagickProfileDither {
	NONE(""),
	FLOYD_STEINBERG("FloydSteinberg"),
	RIEMERSMA("Riemersma");

	private final String mstrValue;

	private ImageMagickProfileDither(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
