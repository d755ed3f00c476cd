/*
 * Pairs each rendering intent with the text getValue returns; NONE carries an empty text and each
 * other constant a capitalised name.
 */
package se.obmevo;

/**
 * ImageMagick rendering intents (-intent); NONE sets none.
 */
public enum ImageMagickProfileIntent {
	NONE(""),
	ABSOLUTE("Absolute"),
	PERCEPTUAL("Perceptual"),
	RELATIVE("Relative"),
	SATURATION("Saturation");

	private final String mstrValue;

	private ImageMagickProfileIntent(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
