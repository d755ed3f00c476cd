/*
 * Pairs each resize filter with the text getValue returns; NONE's text is empty and every other
 * constant carries the filter name with a capital first letter.
 */
package se.obmevo;

/**
 * ImageMagick resize filters (-filter); NONE leaves ImageMagick's default.
 */
public enum ImageMagickResizeFilter {
	NONE(""),
	BARTLETT("Bartlett"),
	BLACKMAN("Blackman"),
	BOX("Box"),
	CATROM("Catrom"),
	CUBIC("Cubic"),
	GAUSSIAN("Gaussian"),
	HAMMING("Hamming"),
	HANNING("Hanning"),
	HERMITE("Hermite"),
	LAGRANGE("Lagrange"),
	LANCZOS("Lanczos"),
	MITCHELL("Mitchell"),
	POINT("Point"),
	QUADRATIC("Quadratic"),
	SINC("Sinc"),
	TRIANGLE("Triangle");

	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private final String mstrValue;

	private ImageMagickResizeFilter(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
