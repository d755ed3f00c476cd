package se.obmevo.core;

/**
 * Follows the progress of a transfer.
 */
public interface ProgressListener {
}
