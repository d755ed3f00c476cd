package se.obmevo.corbit.client;

import se.obmevo.fx.ConnectionStatus;

/**
 * Callback for db server config dialog
 */
public interface IDatabaseConnectionTestDelegate
{
    /**
     * Connection update
     */
    public abstract void setConnectionStatus(final ConnectionStatus status, final String strTitle, final String strDescription);

}
