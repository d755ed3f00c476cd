package se.obmevo.bucket;

import java.util.ArrayList;

/**
 * A list of bucket values; its text is the values' texts separated by commas.
 */
public class BucketList<T extends IBucketItem> extends ArrayList<T> implements IBucketItem {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (T item : this) sb.append(sb.length() > 0 ? "," : "").append(item);
		return sb.toString();
	}
}
