/*
 * Declares a contract for looking up a system bucket by string key and for setting a key's string
 * value, where setting may throw IOException.
 */
package se.obmevo.corbit.common.util;

import java.io.IOException;

import se.obmevo.corbit.common.BucketModel;

/**
 * System bucket interface
 *
 */
public interface ISystemBucketManager {
    BucketModel getSystemBucketWithKey(String strKey);

    void setSystemBucket(String strKey, String strValue) throws IOException;
}
