package edu.bramebex.rj;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>An InLock provides ordered locks for rjRemoteObject environments.</p>
 *
 */
public class InLock_impl extends UnicastRemoteObject implements InLock
{
  /////////////////Fields /////////////////
  static final long serialVersionUID = 0L;

  private boolean locked;                     // is lock taken
  private PriorityList waitQ;                 // priority ordered queue
  private PriorityList entryQ;                // who's trying to get on the pQ, Timestamp not valid til on pQ
  private PLIterator waitIt;                  // iter for removal
  private long onQc;                          // number on priority queue
  private long enQc;                          // if 0 and onQc == 0, then no one's trying
  private InLock theLock;                     // if forwarding, where are things going (else theLock == this)
  private boolean switching;                  // true if and only if forwarding is in progress
  private long timestamp;

  private PairBoolean offQueue;
  private Thread thrd;                               
  private LockId myLockId;

  private Hashtable<OpRemote,OpRemote> waitingOps;          // pending msgs by who's waiting for the lock
  private Semaphore mutex;                    // guards the lock state
  private Semaphore forward;                  // signal of forwarding

  /**
   * Both offsets are read once at class load and added to every timestamp; with a zone one hour
   * ahead and no DST, 3,600,000 ms is added.
   */
  protected static final long ZONE_OFFSET = 
	(Calendar.getInstance().get(Calendar.ZONE_OFFSET));
  protected static final long DST_OFFSET = 
	(Calendar.getInstance().get(Calendar.DST_OFFSET));

  protected static final boolean ISEC = true;
  protected static final boolean ISMES = true;

  /**
   * MESSAGES and ECSELECT are the bits of the allowDeliveries mask and result.
   */
  protected static final int MESSAGES = 1;
  protected static final int ENTRY = 16;
  protected static final int ECSELECT = 16;

  // Constructors
  ////////////////////////////////////////////////////////////////////
  public InLock_impl(String objId, boolean initiallyLocked) throws RemoteException
  { locked = initiallyLocked;
    waitQ = new PriorityList();
    entryQ = new PriorityList();
    onQc = 0;
    enQc = 0;
    switching = false;
    // theLock equal to this marks a lock that is not forwarding; every method checks this under
    // mutex.
    theLock = this;
    mutex = new Semaphore(1);
    myLockId = new LockId(objId, nextLockNumber());
    waitingOps = new Hashtable<OpRemote,OpRemote>();
    rjvm.registerRemote(this); }

  // lock()
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Locks the lock.</p>
   */
  public void lock() throws RemoteException
  { rjvm.ariseAndReceive(); // now on same thread
    // lock(boolean) calls sendAndDie before and ariseAndReceive after each remote call, so the
    // pairing stays balanced even when an exception escapes.
    try{ lock(false); }
    finally{ rjvm.sendAndDie(); } }

  // lockEC()
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Locks the lock with entry consistency.</p>
   */
  public void lockEC() throws RemoteException
  { rjvm.ariseAndReceive(); // now on same thread
    try{ lock(true); }
    finally{ rjvm.sendAndDie(); } }

  // lock(boolean)
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Locks the lock with a timestamp taken from the current time,
   * retrying on the inner lock while the lock is being forwarded.</p>
   */
  protected void lock(boolean ec) throws RemoteException
  { long ts =
        System.currentTimeMillis() + ZONE_OFFSET + DST_OFFSET;
    // ts is taken once and reused on every retry, so a caller bounced by forwarding keeps its
    // place in timestamp order at the new lock.
    boolean acquired;
    do                                       // loop on forwarding
    { rjvm.sendAndDie();
      // theLock is reread on each pass, so a retry goes to the forwarding target.
      try{ acquired = theLock.acquireInnerLock(ts,ec); }
      finally{ rjvm.ariseAndReceive(); }
    }while (!acquired); }

  // acquireInnerLock(long, boolean)
  ////////////////////////////////////////////////////////////////////

  /**
   * <p>Attempts to acquire an inner lock when this object
   * is being implemented as a remote object.</p>
   *
   * @return <code>true</code> if the lock was acquired,<br>
   *         <code>false</code> if rejected because the lock is forwarding
   */
  public boolean acquireInnerLock(long timestamp, boolean ec)
  throws RemoteException
  { int release = 0;
    PairBoolean newlock = null;
    rjvm.ariseAndReceive();

    mutex.acquire();
    if (theLock != this)                     // forwarding
    { mutex.release();
      rjvm.sendAndDie();
      return theLock.acquireInnerLock(timestamp,ec); }

    // The first flag is set when an entrant leaves entryQ, the second when a waitQ member is
    // handed the lock.
    newlock = new PairBoolean(false,false);
    if (locked)                               // lock is locked
    { entryQ.insert(timestamp,Thread.currentThread(),ec,newlock);
      enQc++;
      // Records that this caller queued on entryQ, which the test below relies on.
      release++;
      // mutex must be dropped before waiting because the waker needs it; the loop rechecks the
      // flag, so interrupts and spurious wakeups do not end the wait.
      mutex.release();
      synchronized(newlock)
      { rjvm.threadDeath();
        while (newlock.getFirstValue() == false) 
          try{ newlock.wait(); }
          catch (InterruptedException e)
          {} }

      mutex.acquire();
      // switching means forwardTo flushed the queues; a caller that allowDeliveries had moved to
      // waitQ (the flush set its second flag) counts off onQc, else enQc; whichever caller brings
      // both to zero releases forward, and false makes the caller retry at the new lock.
      if (switching == true)
      { if (newlock.getSecondValue()) onQc--; else enQc--;
        if ((onQc == 0) && (enQc == 0))
          forward.release();
        mutex.release();
        rjvm.sendAndDie();
        return false; } }                     // forwarding in progress

    // Go straight on when this caller never queued, found waitQ empty, or uses entry consistency;
    // otherwise wait until the lock is handed over.
    if (!(release>0) || waitQ.empty() || ec)      // not moved onto a non-empty waitQ
    { if (!ec)                                  // entry consistency avoids lock waitQ
      { PNode myRec =
            waitQ.insert(timestamp,Thread.currentThread(),ec,newlock);
          onQc++;
          // The holder's timestamp, flag, thread and waitIt record are what release and wait use
          // later.
          this.timestamp = timestamp;
          offQueue = newlock;
          thrd = Thread.currentThread();
          waitIt = new PLIterator(myRec,waitQ); } }
    else                                        // standing and waiting
    { mutex.release();
      synchronized(newlock)
        { rjvm.threadDeath();
        while (newlock.getSecondValue() == false)
          try{ newlock.wait(); }
          catch (InterruptedException e)
          {} }

      mutex.acquire();
      if (switching == true)
      { onQc--;
        if ((onQc == 0) && (enQc == 0))
          forward.release();
        mutex.release();
        rjvm.sendAndDie();
        return false; }                         // forwarding in progress
      // fall through
    }
    // Both paths reach here as the holder; a handed-over lock already has locked true.
    locked = true;
    mutex.release();
    rjvm.sendAndDie();
    return true; }

  // lock_or_register(OpRemote)
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Helps implement waitQ locks.</p>
   *
   * @return <code>true</code> iff lock was taken, in which case no need to place
   * method call record on waitQ.
   */
  public boolean lock_or_register(OpRemote next) throws RemoteException
  { return theLock.innerLorR(next); }

  // innerLorR(OpRemote)
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Helps implement waitQ locks.</p>
   *
   * @return <code>true</code> iff lock was taken, in which case no need to place
   * method call record on waitQ.
   */
  public boolean innerLorR(OpRemote next) throws RemoteException
  { int ec_thread = 0;
    // A free lock is taken at once; otherwise next is recorded in waitingOps, where registering
    // the same op again keeps one entry, and its messages are delivered on the next
    // allowDeliveries.
    mutex.acquire();
    if (theLock != this)
    { mutex.release();
      return theLock.lock_or_register(next); }

    if (locked)                               // lock is locked
    { waitingOps.put(next,next);                // add pending method call record
      mutex.release();
      return false; }

    locked = true;                            // lock grabbed
    mutex.release();
    return true; }

  // unlock()
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Unlocks the lock.</p>
   */
  public void unlock() throws RemoteException
  { rjvm.ariseAndReceive();
    try{ theLock.releaseInnerLock(false,false); }
    finally{ rjvm.sendAndDie(); } }

  // unlockEC()
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Unlocks a lock taken with entry consistency.</p>
   */
  public void unlockEC() throws RemoteException
  { rjvm.ariseAndReceive();
    try{ theLock.releaseInnerLock(true,false); }
    finally{ rjvm.sendAndDie(); } }

  // unlockMes()
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Unlocks the lock after a message delivery.</p>
   */
  public void unlockMes() throws RemoteException
  { theLock.releaseInnerLock(false,true); }

  // releaseInnerLock(boolean, boolean)
  ////////////////////////////////////////////////////////////////////

  /**
   * <p>Releases a lock held previously through a call to
   * acquireInnerLock.</p>
   */
  public void releaseInnerLock(boolean ec, boolean om)
  throws RemoteException
  { int rc = 0;
    mutex.acquire();
    if (theLock != this)                           // forwarding
    { mutex.release();
      theLock.releaseInnerLock(ec,om);
      return; }
    // fall through
    timestamp = -1;
    thrd = null;
    // EC holders and message deliveries never inserted a waitQ record, so only this case removes
    // one.
    if (!ec && !om)                              // holder is on the priority Q
    { if (!waitIt.isNull())
      { waitIt.remove();
        onQc--; }
      else{ System.err.println("waitIt is null for "+
                               "some reason -- this probably isn't good"); } }

    // If allowDeliveries handed the lock to an EC entrant, it stays locked and no waitQ member is
    // woken.
    rc = allowDeliveries(MESSAGES|ECSELECT);
    if ((rc & ECSELECT) != 0)
    { mutex.release(); return; }
    // drop dead threads from the head of the queue
    while (!waitQ.empty() && !waitQ.thread().isAlive())
    { waitQ.removeHead();
      onQc--; }
    // A handoff keeps locked true; the woken thread finds its second flag set.
    if (onQc > 0)                                // hand the lock to the head of the queue
    { timestamp = waitQ.headPriority();
      offQueue = waitQ.getLock();
      thrd = waitQ.thread();
      waitIt = waitQ.iterator();
      if (offQueue == null)
        throw new rjRuntimeError("Null lock on queue : 2");
      synchronized(offQueue)
      { rjvm.threadBirth();
        offQueue.setSecondValue(true);
        offQueue.notify(); } }
    else
      locked = false;
    mutex.release(); }

  // waitOnLock()
  ////////////////////////////////////////////////////////////////////

  public void waitOnLock() throws RemoteException
  { rjvm.ariseAndReceive();
    long tstamp = 0;
    boolean acquired;
    rjvm.sendAndDie();
    try{ tstamp = theLock.waitInnerLock(); }
    finally{ rjvm.ariseAndReceive(); }
    // waitInnerLock returns -1 after a normal handback, or the saved timestamp when forwarding
    // ended the wait; the lock is then reacquired at the new target with that timestamp.
    if (tstamp >= 0)
      do
      { rjvm.sendAndDie();
        try{ acquired = theLock.acquireInnerLock(tstamp,false); }
        finally{ rjvm.ariseAndReceive(); }
      } while (!acquired);
    rjvm.sendAndDie(); }

  // waitInnerLock()
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Basic wait function.</p>
   * <p>Passes the lock on to the next live waiter and blocks until the
   * lock is handed back.</p>
   *
   * @return the saved timestamp if the lock was forwarded meanwhile,
   *         else -1
   */
  public long waitInnerLock() throws RemoteException
  { rjvm.ariseAndReceive();
    long savetime;
    PairBoolean myLock;
    mutex.acquire();
    // Timestamp and flag are saved before the forwarding check so a wait ended by forwarding can
    // return them.
    savetime = timestamp;
    myLock = offQueue;
    if (theLock != this)                     // forwarding
    { mutex.release();
      rjvm.sendAndDie();
      return theLock.waitInnerLock(); }

    // A timestamp of -1 and a null thread mark no current holder.
    timestamp = -1;
    offQueue = null;
    thrd = null;
    // The caller's record stays on waitQ under its own thread; the scan for the next holder starts
    // after it.
    waitIt.setThread(Thread.currentThread());  // current process registers
    waitIt.next();                           // jump to next record
    while (!waitIt.isNull() && !waitIt.thread().isAlive())
    { waitIt.remove();
      onQc--; }
    // Cleared before the lock is handed on, so the wait below blocks until someone sets it again.
    myLock.setSecondValue(false);
    if (!waitIt.isNull())                    // pass lock to next in priority
    { timestamp = waitIt.priority();
      offQueue = waitIt.getLock();
      thrd = waitIt.thread();
      if (offQueue == null)
        throw new rjRuntimeError("Null lock on queue : 3");
      synchronized(offQueue)
      { rjvm.threadBirth();
        offQueue.setSecondValue(true);
        offQueue.notify(); } }
    else                                      // none are waiting
    { long onQcBefore = onQc;                 // check on allow deliveries
      int rc = allowDeliveries(MESSAGES|ECSELECT);
      if ((rc & ECSELECT) != 0)
      {}
      else if (((rc & MESSAGES)== 0) && (onQcBefore >= onQc))
      { locked = false; }
      else
      { waitIt = waitQ.iterator();
        timestamp = waitIt.priority();
        offQueue = waitIt.getLock();
        thrd = waitIt.thread();
        if (offQueue == null)
          throw new rjRuntimeError("Null lock on queue : 1");
        synchronized(offQueue)
        { rjvm.threadBirth();
          offQueue.setSecondValue(true);
          offQueue.notify(); }
      } }
    mutex.release();
    synchronized(myLock)                     // standing on the lock
    { rjvm.threadDeath();
      while(myLock.getSecondValue() == false){
        try{ myLock.wait(); }
        catch (InterruptedException e)
        {} }
    }
    mutex.acquire();
    // As in acquireInnerLock, the last waiter out releases forward; savetime is returned so
    // waitOnLock reacquires at the new lock.
    if (switching == true)
    { onQc--;
      if ((onQc == 0) && (enQc == 0))
        forward.release();
      mutex.release();
      rjvm.sendAndDie();
      return savetime; }      // forwarding in progress
    mutex.release();
    rjvm.sendAndDie(); 
    return -1; }
  // getInnerLock()
  ////////////////////////////////////////////////////////////////////
  public InLock getInnerLock() throws RemoteException
  { mutex.acquire();
    // Follows the forwarding chain to the final lock, holding this mutex during the remote call.
    try{ return (theLock==this)?this:theLock.getInnerLock(); }
    finally{ mutex.release(); } }

  // getLockId()
  ////////////////////////////////////////////////////////////////////
  public LockId getLockId() throws RemoteException
  { mutex.acquire();
    try{ return (theLock!=this)?theLock.getLockId():this.myLockId; }
    finally{ mutex.release(); } }

  // forwardTo(InLock)
  ////////////////////////////////////////////////////////////////////
  /**
   * <p>Sets this lock to forward to another lock's inner lock.</p>
   *
   * <p>Does not allow the new process to proceed until all old processes
   * are removed.</p>
   */
  public void forwardTo(InLock newLoc) throws RemoteException
  { rjvm.ariseAndReceive();
    mutex.acquire();
    if (theLock != this)                     // forwarding in progress already
    { mutex.release();
      rjvm.sendAndDie();
      theLock.forwardTo(newLoc);
      return; }

    // fall through
    if (!locked)
    { mutex.release();
      rjvm.sendAndDie();
      throw new rjRuntimeError("RJ internal error: lock not held"); }

    // The caller must hold the lock; pending op messages are delivered next, before the target
    // changes.
    if (theLock == newLoc)                   // forwarding to self
    { System.err.println("\n\t **** Forwarding to self ****");
      System.err.println("\t  Please report this error. \n"); }
    allowDeliveries(MESSAGES);
    if (theLock != newLoc)
    { // use getInnerLock() in case newLoc is forwarding
      // getInnerLock skips any chain, so later calls go one hop; the LockId follows the target.
      theLock = newLoc.getInnerLock();
      myLockId = theLock.getLockId(); }
    // switching must be set before the queues are flushed, since woken waiters test it to return
    // false.
    switching = true;
    PLIterator loop = entryQ.iterator();   // flush entryQ
    while (!loop.isNull())
    { rjvm.threadBirth();
      loop.releaseFirst();
      loop.next(); }
    loop = waitQ.iterator();               // flush waitQ
    while (!loop.isNull())
    { rjvm.threadBirth();
      loop.releaseSecond();
      loop.next(); }

    // Each flushed waiter decrements onQc or enQc and the last releases forward; mutex is released
    // meanwhile so they can take it.
    if (onQc+enQc>0)                       // still processes running, that want in on the lock
    { forward = new Semaphore(0);
      mutex.release();
      forward.acquire();                   //   wait for all waiters to release
      mutex.acquire(); }

    // The queues are dropped only after every waiter has left.
    waitQ.clear();
    entryQ.clear();
    waitQ = null;                            // any later use fails fast
    entryQ = null;
    waitingOps = null;
    rjvm.sendAndDie(); 
    mutex.release();
  }

  ////////// private
  private static int lockNumber = 0;
  /**
   * Synchronized so concurrent locks get distinct numbers; the int counter wraps to negative after
   * Integer.MAX_VALUE.
   */
  public static synchronized int nextLockNumber()
  { return lockNumber++; }

  /**
   * Callers hold mutex. Bit MESSAGES delivers and clears waitingOps and sets MESSAGES in the
   * result if any were pending; a failing delivery is ignored so the rest still run.
   */
  private int allowDeliveries(int mask)
  {int rc = 0;
    if ((mask & MESSAGES) != 0){
      // deliver the messages of all ops waiting for the lock
      Enumeration<OpRemote> next = waitingOps.elements();
      if (next.hasMoreElements()) rc |= MESSAGES;
      while (next.hasMoreElements())
      { try
        { OpRemote msg =  next.nextElement();
          msg.deliverPendingMessages(); }
        catch(Exception e)
        { } }
      waitingOps.clear();  }
    // Non-EC entrants move to waitQ in entryQ order and are woken; EC entrants stay, and the first
    // one gets the lock directly. Example: mask MESSAGES|ECSELECT with one pending op and one EC
    // entrant returns both bits.
    if ((mask & ECSELECT) != 0)
    { PLIterator entrant = entryQ.iterator();    // move non-EC entrants onto the waitQ
      while (!entrant.isNull())
      { if (entrant.isEC())
        { rc |= ECSELECT; entrant.next();}
        else{ waitQ.insert(entrant.priority(),entrant.thread(),false,entrant.getLock());
          onQc++;
          rjvm.threadBirth();
          entrant.releaseFirst();
          entrant.remove(); 
          enQc--; } }

      if ((rc & ECSELECT) != 0)               // hand the lock to the first EC entrant
      { entrant = entryQ.iterator();
        timestamp = entrant.priority();
        thrd = entrant.thread();
        rjvm.threadBirth();
        entrant.releaseFirst();
        entrant.remove();
        enQc--; }
    }
    return rc; }
}
