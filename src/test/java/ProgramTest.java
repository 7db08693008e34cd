/*
 * Starts RJX_impl in a child JVM on a free port, feeds it input and collects the merged console
 * with the exit code appended. Each test can then check what the program printed and how RJX
 * ended. The VMs run as grandchildren whose output RJX_impl passes through to the same pipe.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Runs RjProgram under the RJX stand-in in a child JVM, as a user starts an RJ program. */
public class ProgramTest
{
  static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  static final String CP = new File("target/classes").getAbsolutePath() + File.pathSeparator
                           + new File("target/test-classes").getAbsolutePath();

  static Process start(String... args) throws IOException
  { int port;
    // A socket opened and closed on port 0 yields a port that is free at this moment, so runs
    // don't compete for the default registry port.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // rjx.port is the system property RJX_impl reads for its registry port.
    List<String> cmd = new ArrayList<>(List.of(JAVA, "-Drjx.port=" + port, "-cp", CP, "edu.bramebex.rj.RJX_impl"));
    cmd.addAll(List.of(args));
    // Stderr is merged into stdout, so the program's err line shows up in the same string.
    return new ProcessBuilder(cmd).redirectErrorStream(true).start(); }

  /** The console of the whole run, then "exit " and RJX's exit code. */
  static String run(String input, String... args) throws Exception
  { Process p = start(args);
    // Closing the pipe after writing gives the program's reader end of input instead of leaving it
    // blocked.
    try (OutputStream in = p.getOutputStream()) { in.write(input.getBytes()); }
    // readAllBytes returns only once every process sharing the pipe, the VMs included, has closed
    // it.
    String out = new String(p.getInputStream().readAllBytes());
    return out + "exit " + p.waitFor(); }

  @Test(timeout = 60000)
  public void programRunsOnTheConsoleAndEndsByItself() throws Exception
  { String out = run("typed line\n", "RjProgram", "echo", "arg");
    assertTrue(out, out.contains("out arg\n") && out.contains("err\n") && out.contains("echo typed line\n"));
    assertTrue(out, out.endsWith("exit 0"));
    // A main class that cannot be found and a main that throws both end RJX with code 1.
    assertTrue(run("", "NoSuchMain").endsWith("exit 1"));
    assertTrue(run("", "RjProgram", "throw").endsWith("exit 1"));
    // Starting rjvm directly with only two arguments must fail with code 1.
    assertEquals(1, new ProcessBuilder(JAVA, "-cp", CP, "edu.bramebex.rj.rjvm", "a", "b").start().waitFor()); }

  @Test(timeout = 60000)
  public void createsVmsAndObjectsOnThem() throws Exception
  { String out = run("", "RjProgram", "create");
    // The local create must hand back the InLock_impl object itself, and both creation routes must
    // report localhost.
    assertTrue(out, out.contains("here edu.bramebex.rj.InLock_impl") && out.contains("hosts localhost localhost\n"));
    assertTrue(out, out.contains("no such class\n") && out.endsWith("exit 0")); }

  @Test(timeout = 60000)
  public void createsAVmOfTheProgramsOwnType() throws Exception
  { String out = run("", "RjProgram", "typed");
    assertTrue(out, out.contains("RJWorker made 1, RJWorker made 2\n") && out.endsWith("exit 0")); }

  @Test(timeout = 60000)
  public void createsWithAProxyAndThroughTheOps() throws Exception
  { String out = run("", "RjProgram", "proxy");
    // the failed create leaves the VM's count balanced, so the run still ends by itself
    assertTrue(out, out.contains("no such class\nproxy LockProxy, op lock on localhost") && out.endsWith("exit 0")); }

  @Test(timeout = 60000)
  public void explicitExitEndsTheRunWithItsCode() throws Exception
  { assertTrue(run("", "RjProgram", "exit").endsWith("exit 3")); }

  @Test(timeout = 60000)
  public void vmEndsByItselfWhenRjxIsGone() throws Exception
  { Process p = start("RjProgram", "sleep");
    // Reads until the program prints up, so the VMs exist before they are listed; a null line
    // means the run ended early.
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line;
    while (!"up".equals(line = out.readLine())) assertNotNull(line);
    // Only RJX itself is killed, and each VM must then exit on its own within 30 seconds.
    List<ProcessHandle> vms = p.descendants().toList();
    assertFalse(vms.isEmpty());
    p.destroyForcibly();
    for (ProcessHandle vm : vms) vm.onExit().get(30, TimeUnit.SECONDS); }
}
