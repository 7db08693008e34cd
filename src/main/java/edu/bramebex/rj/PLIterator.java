/*
 * Walks a PriorityList node by node, and wakes one waiter by setting a flag in its PairBoolean and
 * notifying under that pair's monitor.
 */
package edu.bramebex.rj;

/**
 * <p>A cursor on a PriorityList; remove() drops the current node and moves on to the next.</p>
 */
public class PLIterator
{
  private PNode node;
  private PriorityList list;

  public PLIterator(PNode node, PriorityList list)
  { this.node = node;
    this.list = list; }

  public boolean isNull()
  { return node == null; }

  public void next()
  { node = node.next; }

  /**
   * The successor is saved before unlinking, so the cursor moves on from a node that is no longer
   * in the list.
   */
  public void remove()
  { PNode next = node.next;
    list.remove(node);
    node = next; }

  public long priority()
  { return node.priority; }

  public Thread thread()
  { return node.thread; }

  public void setThread(Thread thread)
  { node.thread = thread; }

  public PairBoolean getLock()
  { return node.lock; }

  public boolean isEC()
  { return node.ec; }

  /**
   * The flag is set before notify, so a waiter that wakes and checks it sees true.
   */
  public void releaseFirst()
  { synchronized(node.lock)
    { node.lock.setFirstValue(true);
      node.lock.notify(); } }

  public void releaseSecond()
  { synchronized(node.lock)
    { node.lock.setSecondValue(true);
      node.lock.notify(); } }
}
