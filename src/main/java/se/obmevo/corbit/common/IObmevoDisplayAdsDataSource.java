package se.obmevo.corbit.common;

/**
 * The Display Ads server setup of a component, as the connection test reads it.
 */
public interface IObmevoDisplayAdsDataSource {
	public String getServerToken();

	public String getServerURL();
}
