/*
 * Carries an op's arguments in and its result out: the caller builds it with the arguments, and
 * the OpMethod reads them by index and sets the return value.
 */
package edu.bramebex.rj;

/**
 * <p>One op call: its parameters and its return value.</p>
 */
public class Invocation
{
  private Object[] params;
  private Object returnValue;

  public Invocation(Object... params)
  { this.params = params; }

  public Object getParam(int i)
  { return params[i]; }

  public int paramsLength()
  { return params.length; }

  public void setReturnValue(Object value)
  { this.returnValue = value; }

  public Object getReturnValue()
  { return this.returnValue; }
}
