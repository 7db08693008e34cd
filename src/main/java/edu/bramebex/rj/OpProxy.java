package edu.bramebex.rj;

/**
 * <p>An op that runs its OpMethod on the caller's thread.</p>
 */
public class OpProxy
{
  private OpMethod method;

  public OpProxy(OpMethod method)
  { this.method = method; }

  public Object call(Invocation inv)
  { method.codeBlock(inv);
    return inv.getReturnValue(); }
}
