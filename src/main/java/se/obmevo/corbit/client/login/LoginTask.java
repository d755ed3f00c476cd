/*
 * Runs one login attempt against a chosen server location and reports phase progress to
 * LoginProgressPane. callImpl turns off connection testing on every location, points the common
 * bridge at the server and logs in. It hands an OK response to CorbitClient and shows the primary
 * stage. An exception turns testing back on, and in all cases the login container is re-enabled
 * afterwards on the JavaFX thread.
 */
package se.obmevo.corbit.client.login;

import javafx.application.Platform;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitServerResponse;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.client.ServerLocation;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.fx.ABTask;
import se.obmevo.fx.StageUtil;
import se.obmevo.util.TextUtil;

public class LoginTask extends ABTask<Void>
{
    private ServerLocation mserver;

    public LoginTask(LoginMainPane pnl, int iID, String strKey, ServerLocation server)
    {
        super(pnl, iID, strKey, 0L);

        mserver = server;
    }

    @Override
    protected Void callImpl() throws Exception
    {
        String strServer = null;
        String strUser = null;
        String strPassword = null;

        CorbitServerResponse response = null;

        // Connection testing is switched off for every known location while the login runs. Only
        // the catch block turns it back on, so after a normal return, with an OK response or not,
        // it stays off.
        for (ServerLocation loc : CorbitClient.getServerLocations())
        {
            loc.setTestConnection(false);
        }

        try
        {
            strServer = getServerLocation().getServer();
            strUser = getServerLocation().getUserName();
            strPassword = getServerLocation().getPassword();
            ServerBridge.getCommonInstance().setServlet(strServer);

            sleep(10);

            LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.CONNECTING, 0.0f,
                    TextUtil.get("connecting") + "\u2026");

            response = ServerBridge.getCommonInstance().doLogin(strUser, strPassword);

            // A fraction of 1.0 within CONNECTING moves the indicator to 0.20, the start of
            // INITIATE_BROADCAST.
            LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.CONNECTING, 1.0f,
                    TextUtil.get("connecting"));

            // Only an OK response code leads to CorbitClient.login; a null or non-OK response
            // falls through to showing the stage.
            if (response != null && response.getResponseResult() == FileTrainResponseCode.OK.getCode())
            {
                CorbitClient.login(getServerLocation(), response.getResponseBodyElement());
            }

            Platform.runLater(new Runnable()
            {

                @Override
                public void run()
                {
                    if (!StageUtil.getPrimaryStage().isShowing())
                    {
                        StageUtil.getPrimaryStage().show();
                    }

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();

            for (ServerLocation loc : CorbitClient.getServerLocations())
            {
                loc.setTestConnection(true);
            }
        }
        finally
        {
            // Runs whether the login succeeded, failed or threw, so the login inputs do not stay
            // disabled. The change is posted with runLater because it touches a scene node.
            Platform.runLater(new Runnable()
            {

                @Override
                public void run()
                {
                    getLoginPane().getPaneLoginContainer().setDisable(false);
                }
            });
        }

        return null;
    }

    private LoginMainPane getLoginPane()
    {
        return (LoginMainPane) getHolder();
    }

    private ServerLocation getServerLocation()
    {
        return mserver;
    }

}
