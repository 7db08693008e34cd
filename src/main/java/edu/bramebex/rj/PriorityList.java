/*
 * Keeps waiters in a singly linked list sorted by ascending timestamp. Insert places each node,
 * and callers read or drop the head or walk the list with a PLIterator. The class has no locking
 * of its own.
 */
package edu.bramebex.rj;

/**
 * <p>Waiters ordered by timestamp, earliest first; equal timestamps stay in arrival order.</p>
 */
public class PriorityList
{
  private PNode head;

  public PNode insert(long priority, Thread thread, boolean ec, PairBoolean lock)
  { PNode node = new PNode(priority, thread, ec, lock);
    // Strict < here means a newcomer whose priority equals the head's goes behind it.
    if (head == null || priority < head.priority)
    { node.next = head;
      head = node;
      return node; }
    PNode at = head;
    // The <= steps past equal priorities, so 5 inserted into 3,5,5,7 lands after both 5s and
    // before 7.
    while (at.next != null && at.next.priority <= priority)
      at = at.next;
    node.next = at.next;
    at.next = node;
    return node; }

  void remove(PNode node)
  { if (head == node)
    { head = node.next;
      return; }
    for (PNode at = head; at != null; at = at.next)
      if (at.next == node)
      { at.next = node.next;
        return; } }

  public boolean empty()
  { return head == null; }

  /**
   * This method and thread, getLock and removeHead read head without a check, so the list must not
   * be empty.
   */
  public long headPriority()
  { return head.priority; }

  public Thread thread()
  { return head.thread; }

  public PairBoolean getLock()
  { return head.lock; }

  public void removeHead()
  { head = head.next; }

  public PLIterator iterator()
  { return new PLIterator(head, this); }

  public void clear()
  { head = null; }
}
