/*
 * Listener contract notified when a cached item changes or is removed.
 */
package se.obmevo.corbit.server.manager;

import java.util.EventListener;

public interface CacheListener<T> extends EventListener
{
  public void cacheItemChanged(T item);

  public void cacheItemRemoved(T item);
}
