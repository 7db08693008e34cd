package edu.bramebex.rj;

/**
 * <p>The code of an op: it reads its parameters from the Invocation and sets its return value.</p>
 */
public interface OpMethod
{
  public void codeBlock(Invocation inv);
}
