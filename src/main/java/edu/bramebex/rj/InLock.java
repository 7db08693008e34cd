/*
 * Declares the lock calls that other VMs make through a stub. They cover plain and EC acquire and
 * release, waiting on the lock, timestamped inner acquisition, op registration and forwarding;
 * each throws RemoteException, as RMI requires.
 */
package edu.bramebex.rj;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <p>The remote face of InLock_impl, so a lock made on another VM is used through its stub.</p>
 */
public interface InLock extends Remote
{
  public void lock() throws RemoteException;
  public void lockEC() throws RemoteException;
  public void unlock() throws RemoteException;
  public void unlockEC() throws RemoteException;
  public void unlockMes() throws RemoteException;
  public void waitOnLock() throws RemoteException;
  public boolean acquireInnerLock(long timestamp, boolean ec) throws RemoteException;
  /**
   * InLockTest shows the contract: true means the lock was free and is now held, while false
   * registers next, which is delivered once the holder unlocks.
   */
  public boolean lock_or_register(OpRemote next) throws RemoteException;
  public boolean innerLorR(OpRemote next) throws RemoteException;
  public void releaseInnerLock(boolean ec, boolean om) throws RemoteException;
  public long waitInnerLock() throws RemoteException;
  public InLock getInnerLock() throws RemoteException;
  public LockId getLockId() throws RemoteException;
  public void forwardTo(InLock newLoc) throws RemoteException;
}
