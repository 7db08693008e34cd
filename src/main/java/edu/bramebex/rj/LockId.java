package edu.bramebex.rj;

import java.io.Serializable;

/**
 * <p>The name of a lock: the id of its object and the lock's number.</p>
 */
public class LockId implements Serializable
{
  static final long serialVersionUID = 0L;

  public String objId;
  public int number;

  public LockId(String objId, int number)
  { this.objId = objId;
    this.number = number; }
}
