/*
 * Runs one Portfolio server request on a background LThread, with runImpl choosing the path from
 * the bridge method given at construction. One path logs in, fetches the field definitions of one
 * catalog and stores them on that catalog. The other checks that the server is reachable, logs in
 * unless an API key is present, and hands the fetched catalog list to the delegate. Connection
 * details come from the data source, with "" or -1 when it is null. Progress goes both to the data
 * source's connection status and to a debug scene keyed by the data source, which a "Debug log"
 * button opens. Both paths log out only after a successful login and then call the delegate's
 * portfolioThreadDone with this thread's local ID.
 */
package se.obmevo.corbit.client;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.portfolio.PortfolioBridgeMethod;
import se.obmevo.corbit.client.portfolio.PortfolioServerBridge;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDelegate;
import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;
import se.obmevo.corbit.common.portfolio.PortfolioFieldDefModel;
import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.fx.ConnectableFX;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.StageUtil;
import se.obmevo.http.BHttpResponse;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Runs a Portfolio request in its own thread: either getting the field definitions of a catalog
 * or logging in and getting the list of catalogs, depending on the method.
 */
public class PortfolioServerThread extends LThread {
    /**
     * Selects which of the two request paths runImpl takes; any other value makes the thread do
     * nothing.
     */
    private PortfolioBridgeMethod mmethod;
    private PortfolioServerModel mdatasource;
    private IPortfolioServerDelegate mdelegate;
    private PortfolioCatalogModel mcat;
    /**
     * Built lazily by getButtonConnectionStatus and passed with most status updates, so a status
     * display that accepts an extra node can offer the debug log.
     */
    private Button mbtnConnectionStatus;
    
    public PortfolioServerThread(int iID, ThreadIDHolder holder, IPortfolioServerDelegate delegate, PortfolioServerModel datasource, String strThreadKey,
            PortfolioBridgeMethod method, PortfolioCatalogModel cat) {
        // The thread name passed to LThread is the same for both methods.
        super(iID, holder, strThreadKey, "Portfolio test connection");
        mdatasource = datasource;
        mdelegate = delegate;
        mmethod = method;
        mcat = cat;
    }

    /**
     * Logs in to Portfolio, gets the field definitions of the catalog and stores them in the catalog,
     * then logs out again.
     * 
     * @see #getDelegate()
     * @see #getCatalog()
     * @see #getDataSource()
     */
    private void doGetFieldDefinitions() {
        // Set only after login returns true, so the finally block logs out only a session that was
        // actually opened.
        boolean canLogout = false;
        try {
            // The API key is set before setData, and login below is still called with user and
            // password for either login type.
            if (this.getPortfolioLoginType() == PortfolioLoginType.API) {
                getDelegate().getPortfolioUtil().setAPIKey(getPortfolioLoginAPIKey());
            }
            getDelegate().getPortfolioUtil().setData(getPortfolioScheme(), getPortfolioServerAddress(), getPortfolioServerPort(), null);

            if (getDelegate().getPortfolioUtil().login(getPortfolioUser(), getPortfolioPassword())) {
                canLogout = true;
                
                // Any exception here or in login leaves the catalog's field definitions unchanged
                // and is only logged as a warning.
                List<PortfolioFieldDefModel> lst = getDelegate().getPortfolioUtil().getFieldDefinitions(getCatalog().getID(), null, null); //throws Exception
                getCatalog().setFieldDefinitions(lst);
            }
        } catch (Exception e) {
            CorbitClientUtil.getLogManager().log(Level.WARNING, "Error getting field definitions from Portfolio", e);
        } finally {
            if (canLogout) {
                try {
                    getDelegate().getPortfolioUtil().logoutAsync(); //throws Exception
                } catch (Exception e) {
                    CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not logout from Portfolio", e);
                }
            }
        }
        
        // Reached whether the fetch succeeded, failed or login returned false, so the delegate
        // hears about every outcome.
        if (getDelegate() != null) {
            getDelegate().portfolioThreadDone(getLocalThreadID());
        }
    }

    /**
     * Unlike doGetFieldDefinitions, this path never calls setData or setAPIKey, so it uses the
     * delegate's Portfolio util as it is already configured. It writes each step to the debug
     * scene and ends with one of the CONNECTED, ERROR or CLOSED statuses, unless it is
     * interrupted.
     */
    private void doLoginAndGetCatalogs() {
        boolean canLogout = false;
        // Prefix put in front of every debug message; it stays empty in this method.
        String strUID = "";

        // Separates this run's entries from those of an earlier run when the scene already holds
        // items.
        if (!getDebugScene().getView().getItems().isEmpty()) {
            getDebugScene().separate();
        }
        
        if (!getPortfolioServerAddress().isEmpty()) {
            // An InterruptedException anywhere in this try ends the attempt silently, with no
            // further status update.
            try {
                sleepAndCheck(800);
                getDebugScene().debug(DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Connecting to ").append(getPortfolioServerAddress()).append(" at port ").append(getPortfolioServerPort()).toString()));
                // The bridge's debug stream is shown only when the delegate is a
                // PortfolioServerBridge.
                if (getDelegate() instanceof PortfolioServerBridge) {
                    getDebugScene().debug(DebugScene.createInfoLogRecord(new StringBuilder(strUID).append(((PortfolioServerBridge) getDelegate()).getDebugStream().toString()).toString()));
                }
                setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionStartedAtServerAndPort", new String[] {getPortfolioServerAddress(), String.valueOf(getPortfolioServerPort())}), null, getButtonConnectionStatus());
                sleepAndCheck(10);
                
                // Reachability of address and port is checked before any HTTP request; if it
                // fails, the else branch reports a connection error without trying to log in.
                if (CommonUtil.isConnectionOk(getPortfolioServerAddress(), getPortfolioServerPort(), 5000)) {
                    setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionServerOkCheckingUser"), null, getButtonConnectionStatus());
                    // The password is masked, and the login remark is added only when no API key
                    // is set.
                    getDebugScene().debug(DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Connection established with server").append((getDelegate().getPortfolioUtil().getAPIKey().isEmpty() ? new StringBuilder(", trying to login with user ").append(getPortfolioUser()).append(" and password [*hidden*]").toString() : "")).toString()));
                    
                    // Collects the request and response trace the Portfolio util writes. It is
                    // replaced before the catalogs request, so the finally block prints only the
                    // trace of the last request made.
                    ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();
                    BHttpResponse response = null;
                    
                    try {
                        // Seeding the code decides whether to log in: with an API key it starts at
                        // 200 and the login request is skipped, otherwise -1 forces loginResponse
                        // and the code becomes that response's HTTP status.
                        int iResponseCode = getDelegate().getPortfolioUtil().getAPIKey().isEmpty() ? -1 : 200;
                        sleepAndCheck(10);
                        
                        if (iResponseCode != 200) {
                            String strResponse = null;
                            
                            try {
                                response = getDelegate().getPortfolioUtil().loginResponse(getPortfolioUser(), getPortfolioPassword(), streamDebug);
                                strResponse = response.getRawText();
                                // parseLogin runs before the status code is read, so if it throws,
                                // the code stays -1 and the run ends in the unable-to-login
                                // branch.
                                getDelegate().getPortfolioUtil().parseLogin(strResponse);
                                
                                iResponseCode = (response == null ? -1 : response.getRawResponse().getStatusLine().getStatusCode());
                                
                                LogRecord lr = null;
                                
                                // The body is pretty-printed with an indent of 4 when it parses as
                                // a JSON object; otherwise the raw text is logged.
                                try {
                                    lr = DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Login attempt, response code ").append(iResponseCode).append((streamDebug.size() > 0 ? new StringBuilder("\n\n").append(streamDebug.toString()).toString() : "")).append("\n\nResponse\n").append(new JSONObject(strResponse).toString(4)).toString());
                                } catch (Exception e) {
                                    lr = DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Login attempt, response code ").append(iResponseCode).append((streamDebug.size() > 0 ? new StringBuilder("\n\n").append(streamDebug.toString()).toString() : "")).append("\n\nResponse\n").append(strResponse).toString());
                                }
                                
                                getDebugScene().debug(lr);
                            } catch (Exception e) {
                                getDebugScene().debug(DebugScene.createErrLogRecord(new StringBuilder(strUID).append("Unexpected error when logging in").toString(), e));
                            } finally {
                                // Closed whether or not parsing succeeded; errors from close are
                                // ignored.
                                if (response != null) {
                                    try {
                                        response.close();
                                    } catch (Exception e) { }
                                }
                            }
                        } else {
                            getDebugScene().debug(DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("No login required since API token is used").toString()));
                        }
                        
                        // Only exactly 200 counts as logged in; any other status, for example 401,
                        // leads to the connection error status.
                        if (iResponseCode == 200) {
                            // Also set when the API key skipped the login, so logoutAsync is
                            // called in that case too.
                            canLogout = true;
                            
                            streamDebug = new ByteArrayOutputStream();
                            response = null;
                            
                            // Starts empty, so if the request or parsing fails, setCatalogs
                            // receives an empty list and the status still reads CONNECTED with a
                            // count of 0.
                            List<PortfolioCatalogModel> lst = new ArrayList<PortfolioCatalogModel>();
                            sleepAndCheck(10);
                            
                            try {
                                response = getDelegate().getPortfolioUtil().getCatalogsResponse(null, streamDebug);
                                String strResponse = null;
                                
                                try {
                                    strResponse = response.getRawText();
                                lst = getDelegate().getPortfolioUtil().parseCatalogs(strResponse, response.getRawResponse().getStatusLine(), null, null);
                                } catch (Exception e) {
                                    getDebugScene().debug(DebugScene.createErrLogRecord(new StringBuilder(strUID).append("Unexpected error when getting catalogs").toString(), e));
                                }
                                
                                // From here on the code holds the catalogs request's status and
                                // feeds only the debug message below; the success branch has
                                // already been chosen.
                                iResponseCode = (response == null ? -1 : response.getRawResponse().getStatusLine().getStatusCode());
                                
                                LogRecord lr = DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Get catalogs attempt, response ").append(iResponseCode).toString());
                                
                                try {
                                    // The catalogs body is pretty-printed as a JSON array, falling
                                    // back to the raw text when it does not parse.
                                    lr = DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Get catalogs attempt, response ").append(iResponseCode).append((streamDebug.size() > 0 ? new StringBuilder("\n\n").append(streamDebug.toString()).toString() : "")).append("\n\nResponse\n").append(new JSONArray(strResponse).toString(4)).toString());
                                } catch (Exception e) {
                                    lr = DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Get catalogs attempt, response ").append(iResponseCode).append((streamDebug.size() > 0 ? new StringBuilder("\n\n").append(streamDebug.toString()).toString() : "")).append("\n\nResponse\n").append(strResponse).toString());
                                }
                                
                                getDebugScene().debug(lr);
                                getDebugScene().debug(DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("Found ").append(lst.size()).append(" catalog(s)\n\t").append(StringUtil.join(lst, "\n\t")).toString()));
                            } catch (Exception e) {
                                getDebugScene().debug(DebugScene.createErrLogRecord(new StringBuilder(strUID).append("Unexpected error when getting catalogs").toString(), e));
                            } finally {
                                if (response != null) {
                                    try {
                                        response.close();
                                    } catch (Exception e) { }
                                }
                            }
                            
                            // The delegate receives the list even when it is empty because the
                            // request failed.
                            getDelegate().setCatalogs(lst);
                            
                            // The shown count comes from the parsed list, not from the HTTP
                            // status.
                            setConnectionStatus(ConnectionStatus.CONNECTED, TextUtil.get("connectionPortfolioServerOk", new String[] {String.valueOf(lst.size())}), null, getButtonConnectionStatus());
                        } else {
                            getDebugScene().debug(DebugScene.createErrLogRecord(new StringBuilder(strUID).append("Connection established with server but unable to login").toString()));
                            
                            setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", new String[] {getPortfolioServerAddress(), String.valueOf(getPortfolioServerPort())}), null, getButtonConnectionStatus());
                        }
                    } catch (InterruptedException e) {
                        // Clearing the flag makes the finally below skip logoutAsync when the run
                        // is interrupted.
                        canLogout = false;
                    } catch (Exception e) {
                        CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not get catalogs from Portfolio", e);
                        
                        getDebugScene().debug(DebugScene.createErrLogRecord(new StringBuilder(strUID).append("Could not get catalogs").toString(), e));
                        // An InterruptedException from this pause leaves the catch and reaches the
                        // outer handler, so the authentication error status below is then not set.
                        sleepAndCheck(50);
                        
                        // The exception's localized message becomes the status tooltip.
                        setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerErrorAuthentication"), e.getLocalizedMessage(), getButtonConnectionStatus());
                    } finally {
                        if (canLogout) {
                            try {
                                getDelegate().getPortfolioUtil().logoutAsync(); //throws Exception
                            } catch (Exception e) {
                                CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not logout from Portfolio", e);
                            }
                        }
                        
                        if (streamDebug != null) {
                            try {
                                // The trace is decoded as UTF-8 and printed to standard output
                                // only when it is non-empty.
                                String str = streamDebug.toString("UTF-8");
                                if (str != null && !str.isEmpty()) {
                                    System.out.println(new StringBuilder("Portfolio transaction log\n").append(str).toString());
                                }
                            } catch (UnsupportedEncodingException e) { }
                            
                            try {
                                streamDebug.close();
                            } catch (Exception e) { }
                        }
                    }
                } else {
                    // The reachability check failed, so only a warning and the connection error
                    // status are produced.
                    sleepAndCheck(10);
                    getDebugScene().debug(DebugScene.createWarningLogRecord(new StringBuilder(strUID).append("Unable to connect to ").append(getPortfolioServerAddress()).append(" at port ").append(getPortfolioServerPort()).toString(), null));
                    
                    setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", new String[] {getPortfolioServerAddress(), String.valueOf(getPortfolioServerPort())}), null, getButtonConnectionStatus());
                }
            } catch (InterruptedException e) {
                // Interruption is treated as cancellation: nothing is logged and the status is
                // left as last set.
                ;
            } catch (Exception e) {
                getDebugScene().debug(DebugScene.createErrLogRecord(new StringBuilder(strUID).append("Error trying to connect to ").append(getPortfolioServerAddress()).append(" at port ").append(getPortfolioServerPort()).toString(), e));
                
                setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", new String[] {getPortfolioServerAddress(), String.valueOf(getPortfolioServerPort())}), e.getLocalizedMessage(), getButtonConnectionStatus());
            }
        } else {
            // An empty address, which is also what a null data source gives, ends the run without
            // any network access.
            getDebugScene().debug(DebugScene.createInfoLogRecord(new StringBuilder(strUID).append("No server address to connect to").toString()));
            
            // CLOSED is set with empty text and without the debug button.
            setConnectionStatus(ConnectionStatus.CLOSED, "", null, null);
        }
        
        // Reached after every non-exceptional outcome, including interruption, so the delegate can
        // release this thread.
        if (getDelegate() != null) {
            getDelegate().portfolioThreadDone(getLocalThreadID());
        }
    }
    
    /**
     * Created once per thread and reused for every status update; clicking it opens the stage for
     * the debug scene this thread writes to and brings it to the front.
     */
    private Button getButtonConnectionStatus() {
        if (mbtnConnectionStatus == null) {
            mbtnConnectionStatus = new Button("Debug log");
            mbtnConnectionStatus.setOnAction((e) -> {
                Stage stage = StageUtil.getStage(getDebugID(), true, getDebugScene());
                stage.setTitle("Portfolio Connection Debug");
                stage.show();
                stage.toFront();
            });
        }
        return mbtnConnectionStatus;
    }
    
    public PortfolioCatalogModel getCatalog() {
        return mcat;
    }
    
    public PortfolioServerModel getDataSource() {
        return mdatasource;
    }
    
    /**
     * Built from the data source's database ID, for example ID 7 gives "debug-portfolio-7". The
     * same key is used for the debug scene and its stage, so the button shows this thread's log.
     */
    private String getDebugID() {
        return new StringBuilder("debug-portfolio-").append(getDataSource().getDatabaseID()).toString();
    }
    
    private DebugScene getDebugScene() {
        return CorbitClientUtil.getDebugScene(getDebugID(), false);
    }

    public IPortfolioServerDelegate getDelegate() {
        return mdelegate;
    }
    
    public PortfolioBridgeMethod getMethod() {
        return mmethod;
    }
    
    /**
     * This getter and those that follow fall back to "" for text, -1 for the port and USER for the
     * login type when there is no data source.
     */
    public String getPortfolioLoginAPIKey() {
        return (getDataSource() == null ? "" : getDataSource().getPortfolioLoginAPIKey());
    }
    
    public PortfolioLoginType getPortfolioLoginType() {
        return (getDataSource() == null ? PortfolioLoginType.USER : getDataSource().getPortfolioLoginType());
    }
    
    public String getPortfolioPassword() {
        return (getDataSource() == null ? "" : getDataSource().getPortfolioPassword());
    }
    
    public String getPortfolioScheme() {
        return (getDataSource() == null ? "" : getDataSource().getPortfolioScheme());
    }

    public String getPortfolioServerAddress() {
        return (getDataSource() == null ? "" : getDataSource().getPortfolioServerAddress());
    }

    public int getPortfolioServerPort() {
        return (getDataSource() == null ? -1 : getDataSource().getPortfolioServerPort());
    }

    public String getPortfolioUser() {
        return (getDataSource() == null ? "" : getDataSource().getPortfolioUser());
    }
    
    /**
     * For any method other than the two handled cases, nothing runs and portfolioThreadDone is not
     * called.
     */
    public void runImpl() {
        switch (getMethod()) {
            case GET_FIELD_DEFINITIONS:
                doGetFieldDefinitions();
                break;
            case LOGIN_AND_GET_CATALOG:
                doLoginAndGetCatalogs();
                break;
            default:
                break;
        }
    }
    
    /**
     * Does nothing without a data source; only a ConnectableFX data source receives the extra
     * node, such as the debug button.
     */
    private void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip, Node nodeExtra) {
        if (getDataSource() != null) {
            if (getDataSource() instanceof ConnectableFX) {
                ((ConnectableFX) getDataSource()).setConnectionStatus(status.getValue(), strStatus, strTooltip, nodeExtra);
            } else {
                getDataSource().setConnectionStatus(status.getValue(), strStatus, strTooltip);
            }
        }
    }
}
