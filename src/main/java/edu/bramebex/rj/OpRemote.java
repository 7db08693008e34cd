package edu.bramebex.rj;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <p>An op whose calls wait for a lock; the lock delivers them when it is released.</p>
 */
public interface OpRemote extends Remote
{
  public void deliverPendingMessages() throws RemoteException;
}
