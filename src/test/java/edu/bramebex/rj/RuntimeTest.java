/*
 * Checks that rjvm's logical clock rises strictly on every read and that setTimestamp returns more
 * than both its argument and the current time. It also pins the version string.
 */
package edu.bramebex.rj;

import static org.junit.Assert.*;

import org.junit.Test;

public class RuntimeTest
{
  @Test
  public void logicalClockOnlyMovesForward()
  { long a = rjvm.getTimestamp();
    assertTrue(rjvm.getTimestamp() > a);
    long t = a + 1000;
    // With t 1000 ahead of the clock, the returned value still exceeds t.
    assertTrue(rjvm.setTimestamp(t) > t);
    long now = rjvm.getTimestamp();
    assertTrue(now > t);
    assertTrue("an older t still moves the clock", rjvm.setTimestamp(0) > now); }

  @Test
  public void version()
  { assertEquals("001.01 (2017-05-10.12:44:00) RAO build", new Version().getVersion()); }
}
