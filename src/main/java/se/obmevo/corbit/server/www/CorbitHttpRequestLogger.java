/*
 * Sends the log output of one HTTP request, through the server's log manager, to the www/calls
 * category under the request's logger ID. isLogging defers to the level check in LUtil, and close
 * ends the logger for that same ID.
 */
package se.obmevo.corbit.server.www;

import java.util.Date;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.core.LUtil;
import se.obmevo.www.AHttpRequest;

public class CorbitHttpRequestLogger implements LogListener {

	public CorbitHttpRequestLogger(AHttpRequest request) {
		super();
		mreq = request;
	}
	
	public void close() {
		CorbitServer.getLogManager().closeLogger(getLogID());
	}

	private String getLogFileName() {
		if (mstrLogFileName == null) {
			// The name is cached after the first call. Unlike the error logger, it ends with the
			// request command, so a login call gets the creation time followed by api-login.
			mstrLogFileName = LUtil.getTime(new Date(getRequest().getTimeCreated()), "HH.mm.ss (SSS) ") + getRequest().getRequestCommand();
		}
		return mstrLogFileName;
	}

	private String getLogID() {
		return getRequest().getLoggerID();
	}
	
	private AHttpRequest getRequest() {
		return mreq;
	}

	@Override
	public boolean isLogging(Level level) {
		return LUtil.isLogging(level);
	}

	@Override
	public void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}
	
	@Override
	public void log(Level level, String strMessage, Throwable t) {
		CorbitServer.getLogManager().log(getLogID(), "www/calls", getLogFileName(), level, strMessage, t);
	}

	private AHttpRequest mreq;
	private String mstrLogFileName;
}
