/*
 * Listener contract notified when a server handling model's status moves from an old
 * HandlingStatus to a new one.
 */
package se.obmevo.corbit.server.manager;

import java.util.EventListener;

import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.server.ServerHandlingModel;

public interface HandlerStatusChangeListener extends EventListener
{
  public void handlerStatusChange(ServerHandlingModel handler, HandlingStatus old, HandlingStatus newStatus);
}
