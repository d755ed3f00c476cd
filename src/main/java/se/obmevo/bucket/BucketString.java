/*
 * Wraps one text; the constructor turns null into an empty string, so getValue and toString never
 * return null.
 */
package se.obmevo.bucket;

/**
 * A text bucket value.
 */
public class BucketString implements IBucketItem {
	private final String mstrValue;

	public BucketString(String strValue) {
		mstrValue = strValue == null ? "" : strValue;
	}

	public String getValue() {
		return mstrValue;
	}

	@Override
	public String toString() {
		return mstrValue;
	}
}
