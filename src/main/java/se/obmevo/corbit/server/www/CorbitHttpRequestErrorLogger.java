/*
 * Sends the log output of one HTTP request, through the server's log manager, to the
 * www/calls-error category under the request's logger ID. isLogging defers to the level check in
 * LUtil, and close ends the logger for that same ID.
 */
package se.obmevo.corbit.server.www;

import java.util.Date;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.core.LUtil;
import se.obmevo.www.AHttpRequest;

public class CorbitHttpRequestErrorLogger implements LogListener {

	public CorbitHttpRequestErrorLogger(AHttpRequest request) {
		super();
		mreq = request;
	}
	
	public void close() {
		CorbitServer.getLogManager().closeLogger(getLogID());
	}

	private String getLogFileName() {
		// The name is built once and cached, so every entry for this request goes to one file
		// name: the creation time formatted as HH.mm.ss (SSS) plus a space, then the logger ID.
		if (mstrLogFileName == null) {
			mstrLogFileName = LUtil.getTime(new Date(getRequest().getTimeCreated()), "HH.mm.ss (SSS) ") + getRequest().getLoggerID();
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
		CorbitServer.getLogManager().log(getLogID(), "www/calls-error", getLogFileName(), level, strMessage, t);
	}

	private AHttpRequest mreq;
	private String mstrLogFileName;
}
