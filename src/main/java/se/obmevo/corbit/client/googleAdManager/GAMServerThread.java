/*
 * A background thread that runs one GAM bridge method for a server model. Only PING does any work.
 * It sets the model's status to connecting, asks the bridge's GAM utility for the order count, and
 * then sets the status to connected or error. Each status is written to the data source model, so
 * any code observing that model sees the thread's progress.
 */
package se.obmevo.corbit.client.googleAdManager;

import java.util.logging.Level;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.googleAdManager.IGAMServerDelegate;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.TextUtil;

public class GAMServerThread extends LThread
{

    private GAMServerModel          mdatasource;
    private GAMBridgeMethod         mmethod;
    private IGAMServerDelegate    mdelegate;

    public GAMServerThread(int iID, ThreadIDHolder holder, IGAMServerDelegate delegate,
            GAMServerModel datasource, String strThreadKey,
            GAMBridgeMethod method)
    {
        // The datasource is used here before any null check, so it must not be null. A network
        // code of "1234" names the thread "GAM Server 1234 -  test connection".
        super(iID, holder, strThreadKey,
                new StringBuilder("GAM Server ").append(datasource.getGAMNetworkCode())
                .append(" -  test connection").toString());
        mdatasource = datasource;
        mdelegate = delegate;
        mmethod = method;
    }

    private void doPing()
    {
        setConnectionStatus(ConnectionStatus.CONNECTING,
                new StringBuilder(String.valueOf(TextUtil.get("connecting"))).append("...").toString(),
                null);
        try
        {
            // The short pause lets the connecting status be set before the request goes out; an
            // interrupt here skips the request.
            sleepAndCheck(20);
            try
            {
                // The order count is used only to show that login worked; it is shown in the
                // success message.
                int iOrderCount = getDelegate().getGAMUtil().doGetOrderCount();
                setConnectionStatus(ConnectionStatus.CONNECTED,
                        TextUtil.get("GAMServerConnectionOk", new String[]{Integer.toString(iOrderCount)}),
                        null);
            }
            catch (Throwable e)
            {
                CorbitClientUtil.getLogManager().log(Level.WARNING,
                        "Could not login to Google Ad Manager", e);
                // Any failure, not only login, is logged and reported as an authentication error,
                // with the exception's message as the tooltip.
                sleepAndCheck(50);
                setConnectionStatus(ConnectionStatus.ERROR,
                        TextUtil.get("connectionServerErrorAuthentication"),
                        e.getLocalizedMessage());
            }
        }
        catch (InterruptedException ex)
        {
        }
    }

    public GAMServerModel getDataSource()
    {
        return mdatasource;
    }

    public GAMServerBridge getDelegate()
    {
        // The delegate must be a GAMServerBridge, or the cast throws ClassCastException.
        return (GAMServerBridge) mdelegate;
    }

    public String getGAMConfig()
    {
        // Gives an empty string instead of null when no datasource is set.
        return getDataSource() == null ? "" : getDataSource().getGAMConfig();
    }

    public String getGAMNetworkCode()
    {
        return getDataSource() == null
                ? ""
                : getDataSource().getGAMNetworkCode();
    }

    public GAMBridgeMethod getMethod()
    {
        return mmethod;
    }

    @Override
    public void runImpl()
    {
        // Methods other than PING end the thread without doing anything.
        switch (getMethod())
        {
            case PING:
                doPing();
                break;

            default:
                break;
        }
    }

    private void setConnectionStatus(ConnectionStatus status,
            String strStatus, String strTooltip)
    {
        // With no datasource, status changes are dropped.
        if (getDataSource() != null)
        {
            getDataSource().setConnectionStatus(status.getValue(), strStatus,
                    strTooltip);
        }
    }
}
