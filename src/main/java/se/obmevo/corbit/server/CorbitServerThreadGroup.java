package se.obmevo.corbit.server;

import java.util.logging.Level;

import se.obmevo.corbit.common.notification.ErrorNotificationType;
import se.obmevo.corbit.common.notification.FTError;
import se.obmevo.corbit.common.notification.NotificationWhen;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;

/**
 * Decides what to do with uncaught error or warnings in all server threads.<br>
 * Reports as much help information as it can to the application log.
 */
@SuppressWarnings("synthetic-access")
public class CorbitServerThreadGroup extends ThreadGroup implements Thread.UncaughtExceptionHandler {


  public CorbitServerThreadGroup() {
    super("Corbit Server");
  }


  /**
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
	 *      java.lang.Throwable)
	 */
  public void uncaughtException(Thread t, Throwable e) {
    // The error is printed and logged before anything else, so it is recorded even if the
    // notification below fails.
    e.printStackTrace();
    LUtil.log(Level.SEVERE, new StringBuilder("Uncaught general error in ").append(t).toString(), e);

    // Report the error as a system notification
    //
    try {
      // Any Error or Exception while adding the notification is dropped, because the failure is
      // already logged above.
      CorbitServerUtil.getServer().addSystemNotification(
          new FTError(ErrorNotificationType.APPLICATION_ERROR, NotificationWhen.AT_RUNTIME,
              new StringBuilder().append(t).append(": ").append(e.getMessage()).toString(), t));

    } catch (Error | Exception e1) {
      // Ignored, the error is already logged
    }
  }
}
