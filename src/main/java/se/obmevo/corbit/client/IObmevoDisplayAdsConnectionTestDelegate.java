package se.obmevo.corbit.client;

import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig;

/**
 * Callback for obmevoDisplayAds server config dialog
 */
public interface IObmevoDisplayAdsConnectionTestDelegate extends IConnectionTestDelegate
{

    /**
     * Server config update
     */
    public abstract void setServerConfig(final ObmevoDisplayAdsConfig config);

}
