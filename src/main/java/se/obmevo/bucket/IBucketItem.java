package se.obmevo.bucket;

/**
 * A value kept in a bucket. Its toString() is the value as text, as macros and restrictions read
 * it.
 */
public interface IBucketItem {
}
