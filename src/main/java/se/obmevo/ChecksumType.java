package se.obmevo;

/**
 * Checksum algorithms, with their java.security names.
 */
public enum ChecksumType {
	SHA_256("SHA-256");

	private final String mstrAlgorithm;

	private ChecksumType(String strAlgorithm) {
		mstrAlgorithm = strAlgorithm;
	}

	public String getAlgorithm() {
		return mstrAlgorithm;
	}
}
