/*
 * Holds one waiter's timestamp, thread, EC flag and wake-up flags, linked to the next waiter.
 */
package edu.bramebex.rj;

/**
 * <p>One waiter on a PriorityList.</p>
 */
public class PNode
{
  long priority;
  Thread thread;
  boolean ec;
  PairBoolean lock;
  PNode next;

  PNode(long priority, Thread thread, boolean ec, PairBoolean lock)
  { this.priority = priority;
    this.thread = thread;
    this.ec = ec;
    this.lock = lock; }
}
