/*
 * Drives InLock_impl directly from several threads in one JVM, and covers waiter order, waiting on
 * the lock, op registration and delivery, and forwarding. Threads are sequenced by polling until
 * each one blocks, so every later caller asks later. One test swaps a private semaphore through
 * reflection to force a particular interleaving of unlock, retry and forward.
 */
package edu.bramebex.rj;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class InLockTest
{
  interface Body { void run() throws Exception; }

  /**
   * Checked exceptions are wrapped so a failing body ends its thread; the test then sees a wrong
   * order or a thread still alive, not the exception.
   */
  static Thread start(Body body)
  { Thread t = new Thread(() ->
      { try { body.run(); } catch (Exception e) { throw new RuntimeException(e); } });
    t.start();
    return t; }

  /** Waits until t blocks on the lock, then lets the clock move so the next caller is later. */
  static void queued(Thread t) throws InterruptedException
  { while (t.getState() != Thread.State.WAITING) Thread.sleep(1);
    // A caller that never reaches WAITING keeps the loop above spinning until the test's timeout.
    Thread.sleep(5); }

  @Test(timeout = 10000)
  public void waitersGetTheLockInTimestampOrderAndEcEntrantsDirectly() throws Exception
  { InLock_impl l = new InLock_impl("ordered", false);
    List<String> order = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch dGo = new CountDownLatch(1);
    // Main holds the lock so that b and then d queue behind it.
    l.lock();
    Thread b = start(() -> { l.lock(); order.add("b"); l.unlock(); });
    queued(b);
    Thread d = start(() -> { l.lockEC(); order.add("d"); dGo.await(); l.unlockEC(); });
    queued(d);
    l.unlock();
    while (order.isEmpty()) Thread.sleep(1);
    // c asks while d holds, later than b, which waits already
    Thread c = start(() -> { l.lock(); order.add("c"); l.unlock(); });
    queued(c);
    dGo.countDown();
    for (Thread t : new Thread[] { b, c, d }) t.join(5000);
    // d comes first as the EC entrant even though b asked earlier, and b then precedes c because c
    // asked later.
    assertEquals(List.of("d", "b", "c"), order); }

  @Test(timeout = 10000)
  public void waitOnLockLetsOthersInAndGetsTheLockBack() throws Exception
  { InLock_impl l = new InLock_impl("wait", false);
    List<String> order = Collections.synchronizedList(new ArrayList<>());
    // a takes the lock and then waits on it, which lets main in; main's unlock hands the lock back
    // to a.
    Thread a = start(() -> { l.lock(); l.waitOnLock(); order.add("a back"); });
    queued(a);
    l.lock();
    order.add("b");
    l.unlock();
    a.join(5000);
    assertEquals(List.of("b", "a back"), order);
    // A false return proves the lock is held, here by a, which never unlocks.
    assertFalse("a holds the lock again", l.lock_or_register(() -> {})); }

  @Test(timeout = 10000)
  public void lockOrRegisterTakesAFreeLockElseDeliversOnRelease() throws Exception
  { InLock_impl l = new InLock_impl("ops", false);
    // A one-element array so the lambda can count deliveries.
    int[] delivered = { 0 };
    OpRemote op = () -> delivered[0]++;
    assertTrue(l.lock_or_register(op));
    l.unlockMes();
    assertTrue(l.lock_or_register(op));
    l.unlockMes();
    l.lock();
    // While the lock is held, each call registers and returns false, yet two registrations lead to
    // exactly one delivery at unlock.
    assertFalse(l.lock_or_register(op));
    assertFalse(l.lock_or_register(op));
    assertEquals(0, delivered[0]);
    l.unlock();
    assertEquals(1, delivered[0]);
    // After delivery the lock is free again, so the op takes it.
    assertTrue(l.lock_or_register(op)); }

  @Test(timeout = 10000)
  public void forwardedLockCallersContinueOnTheTarget() throws Exception
  { InLock_impl l1 = new InLock_impl("l1", false);
    InLock_impl l2 = new InLock_impl("l2", true);
    try
    { l1.forwardTo(l2);
      fail("forwarded a lock nobody holds"); }
    catch (rjRuntimeError e) {}
    l1.lockEC();
    Thread b = start(() -> l1.lock());
    queued(b);
    l1.forwardTo(l2);
    // Once forwarded, l1 reports l2's lock id and inner lock, and b, which queued on l1, ends up
    // holding l2.
    assertSame(l2.getLockId(), l1.getLockId());
    assertSame(l2, l1.getInnerLock());
    l1.unlockEC();
    b.join(5000);
    assertFalse(b.isAlive());
    assertFalse("b holds l2", l2.lock_or_register(() -> {})); }

  @Test(timeout = 10000)
  public void forwardingEndsWhenAnEntrantMovedToWaitQSeesItLate() throws Exception
  { InLock_impl l1 = new InLock_impl("moved", false);
    InLock_impl l2 = new InLock_impl("target", true);
    l1.lockEC();
    boolean[] acquired = { true };
    // acquired starts true, so only an actual false return from acquireInnerLock makes it false.
    Thread b = start(() -> acquired[0] = l1.acquireInnerLock(1, false));
    queued(b);
    // the unlock gives up the mutex only once forwardTo, queued before it, and b wait for it
    Semaphore mutex = new Semaphore(0)
    { int releases;
      public void release()
      { if (++releases == 2) while (getQueueLength() < 2) Thread.onSpinWait();
        super.release(); } };
    // Reflection replaces the private mutex field of l1 with the instrumented semaphore.
    Field f = InLock_impl.class.getDeclaredField("mutex");
    f.setAccessible(true);
    f.set(l1, mutex);
    Thread u = start(() -> l1.unlockEC());
    while (mutex.getQueueLength() < 1) Thread.sleep(1);
    Thread fw = start(() -> l1.forwardTo(l2));
    while (mutex.getQueueLength() < 2) Thread.sleep(1);
    mutex.release();
    for (Thread t : new Thread[] { u, b, fw }) t.join(5000);
    assertFalse("forwardTo returned", fw.isAlive());
    // The final assert expects acquireInnerLock to return false once the lock has moved.
    assertFalse("b retries at the target", acquired[0]); }
}
