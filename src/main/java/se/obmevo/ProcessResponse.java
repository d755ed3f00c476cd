package se.obmevo;

/**
 * What a finished process wrote to its output and error streams.
 */
public class ProcessResponse {
	private final String mstrOutput;

	public ProcessResponse(String strOutput) {
		mstrOutput = strOutput;
	}

	public String getOutput() {
		return mstrOutput;
	}
}
