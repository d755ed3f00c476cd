package se.obmevo.corbit.common.googleAdManager;

/**
 * Told when a Google Ad Manager connection thread is done.
 */
public interface IGAMServerDelegate {
	public void GAMThreadDone(int iThreadID);
}
