package se.obmevo.restapi;

/**
 * Follows the course of a REST call.
 */
public interface RESTConnectionListener {
	public void connectionError(String strError);

	public void connectionOk(String strMessage);

	public void connectionStarted();

	public void progress(Object objSource, long lSent, long lTotal);
}
