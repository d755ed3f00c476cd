package se.obmevo.corbit.server.util;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.corbit.common.IWComponentLogUtil;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * The workflow component log utility class. Enables logging functionality for workflow components.
 */
public class WComponentLogUtil implements IWComponentLogUtil {

    /* reference to the handler */
    private ServerHandlingModel mhandler = null;

    /* reference to the workflow component to be logged */
    private IWComponentModel mmod = null;

    /* the logger */
    private Logger mlogger = null;

    /* the log id */
    private String mstrLogID = null;

    /* the log path in the middle */
    private String mstrLogMiddlePath = null;

    /* the log end path */
    private String mstrLogEndPath = null;


    /**
     * Constructor. Non-handler pattern.
     *
     * @param IWComponentModel mod
     * @param String strLogMiddlePath
     */
    public WComponentLogUtil(IWComponentModel mod, String strLogMiddlePath) {
        // No handler, so getLogFolder builds the relative form from middle path, category and
        // name.
        this(null, mod, strLogMiddlePath);
    }


    /**
     * Constructor.
     *
     * @param ServerHandlingModel handler
     * @param IWComponentModel mod
     */
    public WComponentLogUtil(ServerHandlingModel handler, IWComponentModel mod) {
        // With a handler and an empty middle path the folder becomes root + "//" + end. For
        // example, root "/logs" and end "Backup" give "/logs//Backup".
        this(handler, mod, "");
    }

    /**
     * Constructor.
     *
     * @param ServerHandlingModel handler
     * @param IWComponentModel mod
     * @param String strLogMiddlePath
     */
    public WComponentLogUtil(ServerHandlingModel handler, IWComponentModel mod, String strLogMiddlePath) {
        mhandler = handler;
        mmod = mod;
        mstrLogMiddlePath = strLogMiddlePath;
    }


    @Override
    public void cleanup() {
        // If no id exists yet, this creates one before removing.
        LogUtil.removeLogger(getLogID());
    }

    /**
     * Returns the handler.
     *
     * @return ServerHandlingModel
     */
    private ServerHandlingModel getHandler() {
        return mhandler;
    }

    /**
     * Returns the log end path
     */
    public String getLogEndPath() {
        if (mstrLogEndPath == null) {
            // Computed once, so a later rename of the component does not change the path.
            mstrLogEndPath = StringUtil.fileNameEscape(getWorkflowComponent().getName());
        }
        return mstrLogEndPath;
    }

    /**
     * Returns the log folder considering the handler information.
     *
     * @return String log path
     */
    public String getLogFolder() {
        // Without a handler: middle path / lowercased category / escaped name. For example, middle
        // "wc" and category "Action" give "wc/action/" followed by the escaped name. With a
        // handler: log root / middle path / end path.
        return getHandler() == null
                ? getLogMiddlePath() + "/" + getWorkflowComponent().getCategory().getCategory().toLowerCase()
                        + "/" + StringUtil.fileNameEscape(getWorkflowComponent().getName()) : getHandler()
                        .getLogRootFolder() + "/" + getLogMiddlePath()
                        + "/" + getLogEndPath();
    }

    /**
     * Returns the logger.
     *
     * @return Logger
     */
    public Logger getLogger() {
        if (mlogger == null) {
            // Created on first log call, registered under the log id with the "_core" suffix.
            mlogger = LogUtil.addLogger(getLogID(), getLogFolder(), "_core");
        }
        return mlogger;
    }

    /**
     * Returns the log id.
     *
     * @return String
     */
    public String getLogID() {
        if (mstrLogID == null) {
            // A new random id is made per instance, so two instances for the same component get
            // separate loggers.
            mstrLogID = UUID.randomUUID().toString();
        }
        return mstrLogID;
    }

    /**
     * Returns the log path in the middle.
     */
    public String getLogMiddlePath() {
        // A null middle path falls back to the category name as written, unlike the lowercased
        // segment in getLogFolder.
        return mstrLogMiddlePath == null ? getWorkflowComponent().getCategory().getCategory()
                : mstrLogMiddlePath;
    }

    /**
     * Returns the workflow component.
     *
     * @return IWComponentModel
     */
    public IWComponentModel getWorkflowComponent() {
        return mmod;
    }

    public void log(Level level, Object... rgMessage) {
        LogUtil.log(getLogger(), level, rgMessage);
    }
}
