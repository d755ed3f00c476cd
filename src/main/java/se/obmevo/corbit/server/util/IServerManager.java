/*
 * Log-decorating interface for server managers: it exposes a JDK Logger with its identifier and a
 * varargs log call at a level.
 */
package se.obmevo.corbit.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.log.ILogDecorator;

public interface IServerManager extends ILogDecorator {
  public Logger getLogger();
  
  public String getLoggerID();
  
  public void log(Level level, Object... args);
}
