/*
 * Gives a manager a lazily created logger, registered with LogUtil under a random UUID and filed
 * under a "manager/" folder named from the escaped manager log name. log() sends messages through
 * that logger, and uninit() unregisters it.
 */
package se.obmevo.corbit.server.util;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class ServerManagerDelegate
	implements IServerManager
{
	protected Logger createLogger()
	{
		// create log name
		return LogUtil.addLogger(getLoggerID(), "manager/" + StringUtil.folderNameEscape(mstrManagerLogName), "_manager");
	}

	public ServerManagerDelegate(String strManagerLogName)
	{
		mstrManagerLogName = strManagerLogName;
	}

	protected void finalizeLogger()
	{
		if (mlogger != null) {
			LogUtil.removeLogger(getLoggerID());
		}
		mlogger = null;
	}

	@Override
	public Logger getLogger()
	{
		if (mlogger == null) {
			mlogger = createLogger();
		}
		return mlogger;
	}

	@Override
	public String getLoggerID()
	{
		// The ID is created once and then reused, so createLogger and finalizeLogger add and
		// remove the same LogUtil entry.
		if (mstrLoggerID == null) {
			mstrLoggerID = UUID.randomUUID().toString();
		}
		return mstrLoggerID;
	}

	@Override
	public void log(Level level, Object... rgMessage)
	{
		LogUtil.log(getLogger(), this, level, rgMessage);
	}

	public void uninit()
	{
		finalizeLogger();
	}

	private Logger mlogger;
	private String mstrLoggerID;
	private String mstrManagerLogName;
}
