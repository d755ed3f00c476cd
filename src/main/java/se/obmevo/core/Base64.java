package se.obmevo.core;

/**
 * Base64 text of binary data.
 */
public class Base64 {
	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
