package se.obmevo;

/**
 * Byte order of written image data.
 */
public enum Endian {
	BIG,
	LITTLE
}
