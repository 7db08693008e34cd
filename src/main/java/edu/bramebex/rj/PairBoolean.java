package edu.bramebex.rj;

/**
 * <p>Two flags that a lock's waiter waits on under this object's monitor.</p>
 */
public class PairBoolean
{
  private boolean first;
  private boolean second;

  public PairBoolean(boolean first, boolean second)
  { this.first = first;
    this.second = second; }

  public boolean getFirstValue()
  { return first; }

  public void setFirstValue(boolean value)
  { first = value; }

  public boolean getSecondValue()
  { return second; }

  public void setSecondValue(boolean value)
  { second = value; }
}
