package edu.bramebex.rj;

/**
 * <p>An internal error of the RJ runtime, unchecked.</p>
 */
public class rjRuntimeError extends RuntimeException
{
  static final long serialVersionUID = 0L;

  public rjRuntimeError(String message)
  { super(message); }
}
