package se.obmevo;

/**
 * Listener a file item keeps for the time its local copy exists.
 */
public interface FileItemLocalListener {
}
