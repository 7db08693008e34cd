/*
 * Selects one scenario per ProgramTest case from args[0]. The cases are console echo, an uncaught
 * exception, creating VMs and objects, a VM of the program's own type, creation through a proxy
 * class and through the Create ops, explicit exit, and sleeping until RJX is killed.
 */
import edu.bramebex.rj.*;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

/** The RJ program that ProgramTest runs under the RJX stand-in; args[0] names what it does. */
public class RjProgram
{
  /**
   * An empty Serializable class is passed by name as the proxy class, and the test checks only the
   * simple name of what comes back.
   */
  public static class LockProxy implements Serializable {}

  public static void main(String[] args) throws Exception
  { switch (args[0])
    { case "echo":
        System.out.println("out " + args[1]);
        System.err.println("err");
        System.out.println("echo " + new BufferedReader(new InputStreamReader(System.in)).readLine());
        break;
      case "throw":
        throw new IllegalStateException("thrown");
      case "create":
        VM vm = Create.createVM();
        InLock lock = (InLock) Create.createInstance(vm, "edu.bramebex.rj.InLock_impl", "c", false).ref;
        lock.lock();
        lock.unlock();
        // With true as the last argument, ProgramTest expects the returned object's class to be
        // InLock_impl itself.
        Object here = Create.createInstance("edu.bramebex.rj.InLock_impl", "h", true).ref;
        System.out.println("here " + here.getClass().getName());
        System.out.println("hosts " + Create.createVM("localhost").rjVM.getHost() + " "
                           + rjvm.createVM(vm, "child").rjVM.getHost());
        // An unknown class reaches the caller as the unchecked rjCommunicationException.
        try { Create.createInstance(vm, "NoSuchClass"); }
        catch (rjCommunicationException e) { System.out.println("no such class"); }
        break;
      case "typed":
        // The type Worker yields a handle of class RJWorker, and the String argument becomes
        // Worker's host, which getHost then reports as made 1.
        VM w = rjvm.createVM("localhost", "w", "Worker", new Class[] { String.class }, new Object[] { "made 1" });
        // Both calls ask for the name w, and RJX_impl's vmName makes the second one unique by
        // appending the count.
        VM w2 = rjvm.createVM(w, "w", "Worker", new Class[] { String.class }, new Object[] { "made 2" });
        System.out.println(w.getClass().getName() + " " + w.rjVM.getHost() + ", "
                           + w2.getClass().getName() + " " + w2.rjVM.getHost());
        break;
      case "proxy":
        rjvm_intf pv = Create.createVM().rjVM;
        try { rjvm.createInstance(pv, "NoSuchClass", new Class[0], new Object[0], "RjProgram$LockProxy"); }
        catch (rjCommunicationException e) { System.out.println("no such class"); }
        Object proxy = rjvm.createInstance(pv, "edu.bramebex.rj.InLock_impl",
            new Class[] { String.class, boolean.class }, new Object[] { "p", false }, "RjProgram$LockProxy");
        // Create.newVM and newRO are OpProxy ops that run on this thread, and newRO takes the
        // constructor arguments as a nested Invocation.
        VM v = (VM) Create.newVM.call(new Invocation("localhost"));
        RemoteRefs r = (RemoteRefs) Create.newRO.call(
            new Invocation(v, "edu.bramebex.rj.InLock_impl", new Invocation("o", false)));
        ((InLock) r.ref).lock();
        System.out.println("proxy " + proxy.getClass().getSimpleName() + ", op lock on " + v.name);
        break;
      case "exit":
        // Exits through RJX, which destroys every VM and then ends with code 3.
        rjvm.rjx.exit(3);
        break;
      case "sleep":
        System.out.println("up");
        // The sleep outlasts the time ProgramTest needs to kill RJX and watch this VM end without
        // it.
        Thread.sleep(60000);
    } }
}
