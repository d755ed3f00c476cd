/*
 * A LogListener that forwards messages to either a JDK Logger or another LogListener, depending on
 * the constructor used. isLogging asks LUtil's global check rather than the wrapped target.
 */
package se.obmevo.corbit.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;

public class LogLogger implements LogListener {
  private Logger mlogger;

  private LogListener mloglistener;

  public LogLogger(Logger logger) {
    mlogger = logger;
  }

  public LogLogger(LogListener logger) {
    mloglistener = logger;
  }

  @Override
  public boolean isLogging(java.util.logging.Level level) {
    return LUtil.isLogging(level);
  }

  @Override
  public void log(Level level, String strLogText) {
    log(level, strLogText, null);
  }

  /**
   * Each constructor sets at most one target, so at most one receives the message, and a null
   * target is skipped.
   */
  @Override
  public void log(Level level, String strLogText, Throwable t) {
    if (mlogger != null)
      mlogger.log(level, strLogText, t);
    if (mloglistener != null)
      mloglistener.log(level, strLogText, t);
  }

}
