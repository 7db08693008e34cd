// A plain stand-in for the RJX server, which is not part of this repository: it runs every RJ
// virtual machine as a child JVM on this machine, whatever host a caller names, serves their
// console, and ends the program on an explicit exit or on implicit termination.
package edu.bramebex.rj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RJX_impl extends UnicastRemoteObject implements RJX {

    static final long serialVersionUID = 0;

    private int port = Integer.getInteger("rjx.port", 1099);
    private int implicit = Integer.getInteger("rjx.implicit", 1);
    private int verbosity = Integer.getInteger("rjx.verbosity", 0);

    private Map<String, VM> vms = new HashMap<String, VM>();
    private Map<String, Boolean> idle = new HashMap<String, Boolean>();
    private Map<String, Class[]> paramTypes = new HashMap<String, Class[]>();
    private Map<String, Object[]> paramValues = new HashMap<String, Object[]>();
    private int vmCount = 0;
    private boolean exiting = false;

    private RemoteInputStream stdIn = new RemoteInputStream() {
	public byte[] read( int max ) throws RemoteException {
	    return readStdIn(System.in, max);
	}
    };
    private RemoteOutputStream stdOut = new RemoteOutputStream() {
	public void write( byte[] b ) {
	    writeOut(System.out, b);
	}
    };
    private RemoteOutputStream stdErr = new RemoteOutputStream() {
	public void write( byte[] b ) {
	    writeOut(System.err, b);
	}
    };

    protected RJX_impl() throws RemoteException {
	super();
	UnicastRemoteObject.exportObject(stdIn, 0);
	UnicastRemoteObject.exportObject(stdOut, 0);
	UnicastRemoteObject.exportObject(stdErr, 0);
    }

    /** args: the program's main class and its arguments. */
    public static void main( String[] args ) throws Exception {
	if ( args.length == 0 ) {
	    System.err.println("usage: java edu.bramebex.rj.RJX_impl MainClass [args...]");
	    System.exit(1);
	}
	System.setProperty("java.rmi.server.hostname", "localhost");
	RJX_impl rjx = new RJX_impl();
	LocateRegistry.createRegistry(rjx.port).rebind("RJX", rjx);
	rjx.start(rjx.vmName("main"), 0, "VM", args);
    }

    private static byte[] readStdIn( InputStream in, int max ) throws RemoteException {
	try {
	    byte[] b = new byte[max];
	    int n = in.read(b, 0, max);
	    return ( n < 0 ) ? null : Arrays.copyOf(b, n);
	} catch ( IOException e ) {
	    throw new RemoteException("cannot read standard input", e);
	}
    }

    private static void writeOut( PrintStream out, byte[] b ) {
	out.write(b, 0, b.length);
	out.flush();
    }

    /** The given name, or one made here; each VM's name is its own. */
    private synchronized String vmName( String name ) {
	vmCount++;
	if ( name == null || vms.containsKey(name) ) {
	    name = ( name == null ? "vm" : name ) + "-" + vmCount;
	}
	vms.put(name, null);
	return name;
    }

    private Process start( String name, int idleArg, String vmType, String... main ) throws IOException {
	List<String> cmd = new ArrayList<String>(Arrays.asList(
		System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
		"-cp", System.getProperty("java.class.path"), "edu.bramebex.rj.rjvm",
		"localhost", name, "localhost", "" + port, "" + implicit, "" + verbosity,
		"" + idleArg, vmType));
	cmd.addAll(Arrays.asList(main));
	return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
	    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** Starts a VM, waits for its hello and returns the VM it sent. Every VM runs here: host names are not used. */
    private VM newVM( String name, String className, Class[] ats, Object[] args ) throws RemoteException {
	String n = vmName(name);
	synchronized ( this ) {
	    paramTypes.put(n, ats);
	    paramValues.put(n, args);
	}
	try {
	    Process p = start(n, 1, className);
	    synchronized ( this ) {
		while ( vms.get(n) == null && p.isAlive() ) {
		    wait(100);
		}
		if ( vms.get(n) == null ) {
		    vms.remove(n);
		    throw new RemoteException("VM " + n + " ended before it said hello");
		}
		return vms.get(n);
	    }
	} catch ( IOException | InterruptedException e ) {
	    throw new RemoteException("cannot start VM " + n, e);
	}
    }

    public RemoteInputStream getStdIn() { return stdIn; }

    public RemoteOutputStream getStdOut() { return stdOut; }

    public RemoteOutputStream getStdErr() { return stdErr; }

    public synchronized Class[] getParamTypes( String vmName ) { return paramTypes.get(vmName); }

    public synchronized Object[] getParamValues( String vmName ) { return paramValues.get(vmName); }

    public synchronized void hello( String vmName, VM vm, boolean isIdle ) {
	vms.put(vmName, vm);
	idle.put(vmName, isIdle);
	notifyAll();
    }

    public VM createVM( String name, String host ) throws RemoteException {
	return newVM(name, "VM", null, null);
    }

    public VM createVM( VM parent, String name ) throws RemoteException {
	return newVM(name, "VM", null, null);
    }

    public VM createVM( String hostName, String vmName, String className, Class[] ats, Object[] args )
	throws RemoteException {
	return newVM(vmName, className, ats, args);
    }

    public VM createVM( VM parent, String vmName, String className, Class[] ats, Object[] args )
	throws RemoteException {
	return newVM(vmName, className, ats, args);
    }

    public void ping() { }

    public synchronized void notIdle( String vmName ) {
	idle.put(vmName, false);
    }

    public synchronized void idle( String vmName ) {
	idle.put(vmName, true);
	new Thread(this::checkTermination).start();
    }

    /** Ends the program when every VM says it is idle and their messages in transit add up to 0. */
    private void checkTermination() {
	List<VM> all;
	synchronized ( this ) {
	    if ( exiting || idle.containsValue(false) || vms.containsValue(null) ) {
		return;
	    }
	    all = new ArrayList<VM>(vms.values());
	}
	long messages = 0;
	try {
	    for ( VM vm : all ) {
		TerminationData t = vm.rjVM.checkIdle();
		if ( ! t.idle ) {
		    return;
		}
		messages += t.messages;
	    }
	} catch ( RemoteException e ) {
	    return;
	}
	if ( messages == 0 ) {
	    end(0);
	}
    }

    public void exit( int code ) {
	synchronized ( this ) {
	    exiting = true;  // the idle check no longer ends the program with 0
	}
	new Thread(() -> {
	    try {
		Thread.sleep(100);  // let the call return first
	    } catch ( InterruptedException e ) {
	    }
	    end(code);
	}).start();
    }

    private void end( int code ) {
	List<VM> all;
	synchronized ( this ) {
	    all = new ArrayList<VM>(vms.values());
	}
	for ( VM vm : all ) {
	    try {
		vm.rjVM.destroyVM();  // a VM still starting is null here and ends by its heartbeat
	    } catch ( Exception e ) {
	    }
	}
	System.exit(code);
    }
}
