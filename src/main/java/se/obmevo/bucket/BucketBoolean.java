package se.obmevo.bucket;

/**
 * A true/false bucket value; its text is "true" or "false".
 */
public class BucketBoolean implements IBucketItem {
	private final boolean mfValue;

	public BucketBoolean(boolean fValue) {
		mfValue = fValue;
	}

	@Override
	public String toString() {
		return String.valueOf(mfValue);
	}
}
