/*
 * Manages one lazily created logger per instance for a protocol manager. The logger is registered
 * with LogUtil under a random UUID, in a folder under manager/ named from the escaped log name.
 * log always goes through getLogger, so the first message creates the logger. uninit unregisters
 * it, and because the UUID is kept, a later log call registers a new logger under the same ID.
 */
package se.obmevo.corbit.core.util;

import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delegator class to be used for protocol-specific managers.
 * 
 * <br>
 * 
 * Supports logging and managing ID's.
 * 
 */
public class ServerManagerDelegate implements IServerManager
{
    public ServerManagerDelegate(String strManagerLogName)
    {
        mstrManagerLogName = strManagerLogName;
    }

    protected Logger createLogger()
    {
        Logger logger = LogUtil.addLogger( getLoggerID(), "manager/" + StringUtil.folderNameEscape( mstrManagerLogName), "_manager");
        return logger;
    }

    protected void finalizeLogger()
    {
        if( mlogger != null)
        {
            LogUtil.removeLogger( getLoggerID());
        }

        mlogger = null;
    }

    @Override
    public Logger getLogger()
    {
        if( mlogger == null)
        {
            mlogger = createLogger();
        }

        return mlogger;
    }

    @Override
    public String getLoggerID()
    {
        if( mstrLoggerID == null)
        {
            // Created once and never reset, so a logger recreated after uninit reuses this ID.
            mstrLoggerID = UUID.randomUUID().toString();
        }

        return mstrLoggerID;
    }

    @Override
    public void log( Level level, Object... rgMessage)
    {
        LogUtil.log( getLogger(), this, level, rgMessage);
    }

    public void uninit()
    {
        finalizeLogger();
    }

    private Logger mlogger;

    private String mstrLoggerID;

    private String mstrManagerLogName;
}
