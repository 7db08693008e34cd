/*
 * Runs one worker VM process for a distributed runtime. main looks up the RJX server over RMI,
 * sends this process's standard streams through it, exports an rjvm (or a subclass named on the
 * command line), registers with hello, and may then run a user class's main. Remote callers build
 * objects here through innerCreateInstance, which invokes constructors by reflection. The
 * constructor starts a PingChecker that exits the process when heartbeats stop, and a Reaper that
 * waits for destroyVM and then shuts down. When implicit termination is on, static counters
 * guarded by the termination semaphore feed idle and not-idle reports to RJX and the checkIdle
 * replies.
 */
package edu.bramebex.rj;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * This is the core virtual machine application that connects to the RJX server in order
 * to service requests to the virtual machine, including creating and killing objects
 * inside of it. 
 *
 */
public class rjvm 
    extends UnicastRemoteObject
    implements rjvm_intf 
{
  
    static final long serialVersionUID = 0;
    /**
     * Set once in main and sent with every idle and not-idle report to RJX.
     */
    public static String vmName;
    public String host;
    /**
     * Assigned in main before hello; every static helper that reaches RJX dereferences it.
     */
    public static RJX rjx;
    public static rjvm thisVM;
    /**
     * True unless the system property RJnewRO is set.
     */
    public static boolean threadLocalRO;
    
    private String name;
    
    
    /**
     * Each key maps to itself, so the table acts as a set; registering the same object twice keeps
     * one entry. die and unregisterAllRemote unexport everything held here.
     */
    private static Hashtable<UnicastRemoteObject,UnicastRemoteObject> remTable = new Hashtable<UnicastRemoteObject,UnicastRemoteObject>();
    
	@SuppressWarnings("unused")
	private Thread pChecker, reaper;
    private Object dieMutex;
    /**
     * Written under dieMutex; PingChecker reads it to stop, and the Reaper waits on it.
     */
    private boolean dying = false;

    /**
     * Guards ready, messages and amIdle for the termination methods below.
     */
    private static Semaphore termination = new Semaphore(1);


    /**
     * When false, every counting method below returns at once, and the counters stay at their
     * start values.
     */
    public static boolean implicitTermination = false;
    static int verbosity =0;
    /**
     * Count of fixed leading arguments; any beyond index 7 are a class name followed by that
     * class's main arguments.
     */
    private static final int NUMARGS = 8;
    private static final int SERVER_ARG = 0;
    private static final int NAME_ARG = 1;
    private static final int LOCAL_ARG = 2;
    private static final int PORT_ARG = 3;
    private static final int IMPLICIT_ARG = 4;
    private static final int VERBOSITY_ARG = 5;
    private static final int IDLE_ARG = 6;
    private static final int VMTYPE_ARG = 7;
    private static final String LOCAL_HOST = "localhost";
    
    /**
     * Both threads start here and run for the life of the process.
     */
    protected rjvm ( String name, String host) throws RemoteException {
	super();
		  Debug.println("this is   RJ  rjvm Name: " + name);
		  Debug.println("this is   RJ  rjvm Host: " + host);
	this.name = name;
	this.host = host;
	
	dieMutex = new Object();
	pChecker = new PingChecker();
	pChecker.start();
	
	reaper = new Reaper();
	reaper.start();
    }


    public String getName() { 
		return this.name; 
    }

    public String getHost() {
		return host;
    }

    /**
     * Only flags the shutdown and wakes the Reaper, so this remote call returns before the process
     * exits.
     */
    public void destroyVM() throws RemoteException {
		synchronized (dieMutex) {
		    dying = true;
		    dieMutex.notify();
		}
    }

    /**
     * Force-unexports every registered remote and then this object; the ok result is not used, and
     * System.exit(0) in the finally runs even if unexporting throws.
     */
    protected void die() {
		// FIXME: proper clean up
		try {
		    boolean ok = true;
		    Enumeration<UnicastRemoteObject> en = remTable.elements();
		    while ( en.hasMoreElements() ) {
			try {
			    ok &= UnicastRemoteObject.unexportObject(en.nextElement(), true);
			} catch ( Exception e ) {
			    ok = false;
			}
		    }
		    try {
			ok &= UnicastRemoteObject.unexportObject(this, true );
		    } catch ( NoSuchObjectException e ) {
		    }
		} finally {
		    System.exit(0);
		}
    }
    
    
// ===================================================================
// These methods take the remoteRefs for the class and re {un}marshall
//    the arguments for the constructor and send them over the wire to
//    create an object on the corresponding virtual machine ...
    
    public static RemoteRefs createInstance(rjvm_intf vm, String name, Class[] argTypes, Object[] arguments ) {
    	// Client-side helper: turns the checked RemoteException into the unchecked
    	// rjCommunicationException.
    	try {
    	    return vm.innerCreateInstance(name, argTypes, arguments);
    	} catch ( RemoteException re ) {
    	    throw new rjCommunicationException(re);
    	}
    }
    
// innerCreateInstance gets called with the name of the remoteClass (ie. the object created)
//    the argument types of the constructor, and the actual argument objects.
// then we "getConstructor", and newInstance on the argument list and bingo
	public RemoteRefs innerCreateInstance(String name, Class[] ats, Object[] args )
		throws RemoteException {
	/* This returns a new uniquely created/remoted object which has
	 * the specified constructor. 
	 */
	Class rclass = null; 

	Debug.println("Let's create an instance of " + name);
	Debug.println("Try to create an object: " + name);
	Debug.println("====>>>>start createInstance "+ready);

	try {
	    // Any load failure reaches the caller only as a RemoteException carrying the exception's
	    // text.
	    rclass = rjvm.class.getClassLoader().loadClass(name);
	} catch (Exception ce) {
	    throw new RemoteException(ce.toString());
	}
	Debug.println("Creating an object: " + name);
	Object remote = null;
	try {
	    try {
			// Needs public parameter types that match exactly; on NoSuchMethodException the looser
			// tryHarder search is used.
			Constructor con = rclass.getConstructor(ats);
			Debug.println("getConstructor succeeded");
			Debug.println("trying newInstance");
			// Counted as live work before the constructor runs, so a constructor that starts work
			// keeps the VM not idle; threadDeath follows on both the success path and the failure
			// path.
			threadBirth();
			remote = con.newInstance(args);
			Debug.println("newInstance succeeded");
	    } catch (NoSuchMethodException e) {
			Debug.println("NoSuchMethod failed");
			Debug.println("====>>>> going to try harder");
			threadBirth();
			remote = tryHarder(name,ats,args);
			Debug.println("====>>>> trying harder worked");
	    }
	    threadDeath();
		Debug.println("Created an object: " + name);
	} catch (Exception e) {
	    threadDeath();
	    throw new RemoteException(e.toString());
	} finally {
		Debug.println("====>>>>done  createInstance "+ready);
	}
	try {
		Debug.println("Trying to get RemoteRefs for " + rclass);
	    // If building RemoteRefs throws, the trace is printed and the remote caller gets null
	    // rather than an exception.
	    return new RemoteRefs(rclass, remote);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    // the following code "ignores" the argument structures and simply tries to
    // match up the "expected" argument list with any of the create-able
    // arguments.
    private static Object tryHarder(String name,Class[] ats, Object[] args) throws Exception{
	// Calls each public constructor in getConstructors order (an order the JDK leaves unspecified)
	// and returns the first that accepts args. Example: args {Integer 5} against constructors
	// (String) and (int) gives IllegalArgumentException from the first and unboxes 5 into the
	// second. Only IllegalArgumentException moves on to the next constructor; any other failure,
	// such as InvocationTargetException, propagates.
	Class c = null;
	try {
	    c = Class.forName(name);
	} catch (ClassNotFoundException ie) {
		System.out.println("ClassNotFound failed OOPS");
	    ie.printStackTrace();
		throw ie;
	}
	Constructor[] cons = c.getConstructors();
	for (int i = 0,n = cons.length;i<n;i++) {
	    Constructor con = cons[i];
	    try {
	    	return con.newInstance(args);
	    } catch (IllegalArgumentException e) {
	    	Debug.println("java.lang.IllegalArgumentException failed");
	    }
	}
	throw new NoSuchMethodException("can't find matching constructor");
    }
    
    //innerCreateInstance(String, ref_args, proxyClass)
    public static Object createInstance(rjvm_intf vm, String name, 
    			Class[] argTypes, Object[] arguments, String proxyClass ) {
	// Same wrapping as the two-argument helper, for the proxy variant.
	try {
	    return  vm.innerCreateInstance(name, argTypes, arguments, proxyClass);
	} catch ( RemoteException re ) {
	    throw new rjCommunicationException(re);
	}
    }

	/**
	 * Builds the object with an exactly matching constructor and drops the reference. It then
	 * returns a new instance of proxyName made with its public no-arg constructor.
	 */
	public Object innerCreateInstance(String name, Class[] ats, Object[] args, String proxyName)
		throws RemoteException 
	{
		try {
			threadBirth();
		    Class rclass = rjvm.class.getClassLoader().loadClass(name);
	    	
		    Constructor con = rclass.getConstructor(ats);
		    con.newInstance(args);
			threadDeath();
		} catch (Exception e) {
			threadDeath();
		    e.printStackTrace();
		    throw new RemoteException(e.toString());
		}
		try {
		    return rjvm.class.getClassLoader().loadClass(proxyName).newInstance();
		} catch ( Exception ee2) {
		    ee2.printStackTrace();
		    throw new RemoteException(ee2.toString());
		}
    }
    
    /**
     * args[0] names the class; the rest are copied into mainArgs. If main throws, invoke raises
     * InvocationTargetException, threadDeath is skipped, and the catch in rjvm.main asks RJX to
     * exit.
     */
    @SuppressWarnings("unchecked")
	private static void startmain(String args[]) throws Exception {
	// args[0] is the classname
	// args[1..len-1] are the remainder of "args"
	// pick out the classname, pass the rest as the args.


	Class[] getMainArgs = { args.getClass() };
	String[] mainArgs = new String[args.length-1];
	System.arraycopy(args,1,mainArgs,0,mainArgs.length);
	// FIXME: var to fix the initial getting of all ready-to-die messages.
	// need: global VM checking scheme


	amIdle = false;
	threadBirth();
	Method main = rjvm.class.getClassLoader().loadClass(args[0]).getMethod("main",getMainArgs);

	if (main == null) {
	    throw new NoSuchMethodError("main");
	}
	if (!Modifier.isStatic(main.getModifiers())) {
	    throw new NoSuchMethodError("main not static");
	}
	if(!Modifier.isPublic(main.getModifiers())) {
	    throw new NoSuchMethodError("main not public");
	} 
	//// when i call this -- this starts the remote thread!
	main.invoke(null,new Object[]{mainArgs});
	threadDeath();
    }
   
    /**
     * Argument order: server host, VM name, local host, port, implicit flag, verbosity, idle flag,
     * VM type. Fewer than eight exits with status 1 before anything is printed.
     */
    public static void main(String[] args) {
    	
    	if (args.length < NUMARGS) {
    		System.exit(1);
    	}
	
		try {
	        implicitTermination = (Integer.parseInt(args[IMPLICIT_ARG])==1);
	        verbosity = (Integer.parseInt(args[VERBOSITY_ARG]));
	    
		    String vmn = args[NAME_ARG];
		    String host = args[SERVER_ARG];
		    String local = args[LOCAL_ARG];
		    // When the server host matches this machine's name, the lookup goes to localhost
		    // instead.
		    if (host.equals(local)) {
		    	host = LOCAL_HOST;
		    }
		    String port = args[PORT_ARG];
	    
		    // Example: host "a" and port "1099" give "//a:1099/RJX".
		    String url = "//" + host + ":" + port + "/RJX";
		    
			// Set before rjvm is exported in its constructor, so the stubs sent out name the local
			// host.
			System.setProperty("java.rmi.server.hostname",local);
		    RJX rjx = (RJX) Naming.lookup(url);
		    rjvm.rjx = rjx;
		    
		    // From here on, console input and output pass through RJX, including the error reports
		    // below.
		    System.setIn(new ProxyInputStream(rjx.getStdIn()));
		    System.setOut(new AtomicPrintlnPrintStream(new ProxyOutputStream(rjx.getStdOut())));
		    System.setErr(new AtomicPrintlnPrintStream(new ProxyOutputStream(rjx.getStdErr())));
		    threadLocalRO = (System.getProperty("RJnewRO") == null);

		    VM vm = null;
		    rjvm rv = null;
		    
		    vmName = vmn;
		    
		    // "VM" uses the plain rjvm. Any other value is a subclass whose constructor types and
		    // values are fetched from RJX by VM name, and it is wrapped by the class named "RJ"
		    // plus the type.
		    if (args[VMTYPE_ARG].equals("VM")){
		    	rv = new rjvm(vmn,args[LOCAL_ARG]); 
		    	vm = new VM( args[NAME_ARG], rv );
		    } else {
				rv = (rjvm) Class.forName(args[VMTYPE_ARG]).getConstructor(rjx.getParamTypes( args[NAME_ARG] ))
					.newInstance( rjx.getParamValues( args[NAME_ARG] ));
				vm = createVMProxy(args[VMTYPE_ARG], args[NAME_ARG], rv );
		    }
			thisVM = rv;
		    Debug.println("about to say hi");
		    // The last argument is true when the idle argument equals 1.
		    rjx.hello( args[NAME_ARG], vm, (Integer.parseInt(args[IDLE_ARG])==1));
		    Debug.println("\t\t**** rjvm running *****");
		    if (args.length > NUMARGS) {
		    	Debug.println(" rjvm args.length=="+args.length);
		    	String[] newargs = new String[args.length - NUMARGS];
		    	System.arraycopy(args,NUMARGS,newargs,0,newargs.length);
		    	startmain(newargs);
		    	Debug.println(" back from startmain rjvm args.length=="+args.length);
		    }
		} catch (InvocationTargetException ite) {
			System.err.println("RJ rjvm 466  exception: " + ite.getTargetException().getMessage());
			ite.getTargetException().printStackTrace();
			try {
				rjvm.rjx.exit(1);
			} catch (Exception e) {
				System.err.println("Abnormal exit!");
				e.printStackTrace();
				System.exit(1);
			}
		} catch (Exception e) {
			System.err.println("rjvm exception: " + e.getMessage());
			e.printStackTrace();
			try {
				rjvm.rjx.exit(1);
			} catch (Exception ee) {
				System.err.println("Abnormal exit!");
				ee.printStackTrace();
				System.exit(1);
			}
		}
    }
    
   /**
    * Needs a public (String, rjvm_intf) constructor on "RJ"+vmtype; any failure exits the process.
    */
   private static VM createVMProxy(String vmtype, String vmName, rjvm_intf rvm) {
    	try {
    	return (VM) Class.forName("RJ"+vmtype).getConstructor( new Class[] {
    			String.class,
    			rjvm_intf.class} ).newInstance( 
    					new Object [] {
    					vmName,
    					rvm});
    	} catch (Exception e ) {
    		e.printStackTrace();
    		System.exit(1);
    	}
    	return null;
    }
    
 // ===================================================================
    public static void registerRemote(UnicastRemoteObject r) {
    	remTable.put(r,r);
    }
    
    public static void unregisterRemote(UnicastRemoteObject r) {
    	remTable.remove(r);
    }
    
    /**
     * Same unexporting as die but without exiting, and each failure is printed and skipped.
     */
    public void unregisterAllRemote() {
    	 Enumeration<UnicastRemoteObject> en = remTable.elements();
    	 while( en.hasMoreElements()) {
    		 try {
    			 UnicastRemoteObject.unexportObject(en.nextElement(),true);
    		 } catch ( Exception ee ) {
    			 ee.printStackTrace();
    		 }
    	  }
    	  try {
    		  UnicastRemoteObject.unexportObject(this,true);
    	  } catch (Exception eee) {
    		  eee.printStackTrace();
    	  }
    }
 // ===================================================================
    private  static long timestamp = 0;
    private static final long time_inc = 1;
    
    public static synchronized long getTimestamp() {
    	return timestamp = timestamp + time_inc;
    }
    
    /**
     * Merges a received stamp: the result is max(local + 1, t + 1). Example: local 5 and t 9 give
     * 10; local 12 and t 3 give 13.
     */
    public static synchronized long setTimestamp(long t) {
    	timestamp += time_inc;
    	if (t + time_inc > timestamp ) {
    		timestamp = t + time_inc;
    	}
    	return timestamp;
    }
    

    // ping checking
    private boolean pinged = true;
    private int missed = 0;
	/**
	 * Called by RJX; resets the missed count that checkPing uses.
	 */
	public final void ping() throws RemoteException {
	    synchronized ( this ) {
			pinged = true;
			missed = 0;
	    }
	}

	/**
	 * Each call spends the pinged flag. missed grows only when no ping came in, and it is reset by
	 * either an incoming ping or a successful outgoing rjx.ping. The process exits on the third
	 * check in a row with neither, about 15 s at the 5 s interval.
	 */
	private void checkPing() {
	    boolean p;
	    synchronized( this ) {
	    	p = pinged;
	    	pinged = false;
	    }
	    if ( ! p ) {
	    	missed++;
	    }
	    try {
			rjx.ping();
			missed = 0;
	    } catch ( Exception e ) {
	    }
	    if ( missed > 2 ) {
	            System.err.println("Abnormal exit -- heartbeat failed!");
			    System.exit(1);
	    }
	}

	/**
	 * The first check runs 5 s after start; the loop ends once dying is seen.
	 */
	private class PingChecker extends Thread {
	    final int SLEEP_TIME = 5000;

	    public void run() {
			while ( true ) {
			    try {
				Thread.sleep(SLEEP_TIME);
			    } catch ( Exception e ) {
			    }
			    if ( dying ) {
				return;
			    }
			    checkPing();
			}
	    }
	}

	/**
	 * Checks dying before waiting, so a destroyVM that came earlier is not missed, and loops to
	 * absorb spurious wakeups. It then pauses 50 ms before die.
	 */
	private class Reaper extends Thread {
	    final int SLEEP_TIME = 50;

	    public void run() {
			synchronized ( dieMutex ) {
			    while ( ! dying ) {
					try {
					    dieMutex.wait();
					} catch ( Exception e) {
					}
			    }
			    try {
					Thread.sleep(SLEEP_TIME);
			    } catch ( Exception e ) {
			    }
			    die();
			}
		}
	}



	//all this code has to have termination stuff
	private static long ready=0L;
	private static long messages=0L;
	private static boolean amIdle = true; // multi-vm -- need to revisit this
	
	/**
	 * Incrementing ready from 0 to 1 reports not idle to RJX.
	 */
	public static final void threadBirth() {
	    if (!implicitTermination) {return;}
	    termination.acquire();
	    threadBirth_internal();
	    termination.release();
	}
	
	private static final void threadBirth_internal() {
	    ready++;
	    notifyNotIdle();
	}
	
	public static final void threadDeath() {
	    if (!implicitTermination) {return;}
	    termination.acquire();
	    threadDeath_internal();
	    termination.release();
	}
	
	private static final void threadDeath_internal() {
	    ready--;
	    notifyIdle();
	}
	
	private static final void  messageSent() {
	    messages++;
	}
	
	private static final void messageReceived() {
	    messages--;
	}
	
	/**
	 * messages is raised before ready drops, so any checkIdle snapshot that shows amIdle true also
	 * counts this message.
	 */
	public static final void sendAndDie() {
	    if (!implicitTermination) {return;}
	    termination.acquire();
	    messageSent();
	    threadDeath_internal();
	    termination.release();
	}
	
	/**
	 * Decrements messages and then counts the receiving thread as live, in the same critical
	 * section.
	 */
	public static final void ariseAndReceive() {
	    if (!implicitTermination) {return;}
	    termination.acquire();
	    messageReceived();
	    threadBirth_internal();
	    termination.release();
	}

	/**
	 * Releases the semaphore during the remote call so other threads are not blocked on RMI. It
	 * reacquires in the finally so the caller's release still balances. Failing to reach RJX exits
	 * the process.
	 */
	private static final void notifyNotIdle() {
	    amIdle = false;
	    if (ready == 1) {
		try {
		    termination.release();
		    try {
			rjx.notIdle(vmName);
		    } finally {
			termination.acquire();
		    }
		} catch (Exception e) {
			System.err.println("notifyNotIdle cannot reach RJX ... exiting!");
		    System.exit(1);
		}
	    }
	}
	
	/**
	 * Runs when ready returns to 0; amIdle becomes true before RJX is told.
	 */
	private static final void notifyIdle() {
	    if (ready == 0) {
		amIdle = true;
		try {
		    termination.release();
		    try {
			rjx.idle(vmName);
		    } finally {
			termination.acquire();
		    }
		} catch (Exception e) {
			System.err.println("notifyIdle cannot reach RJX ... exiting!");
		    System.exit(1);
		}
	    }
	}

	public final TerminationData checkIdle() 
	    throws RemoteException {
	    return checkLocalIdle();
	}

	
	/**
	 * Takes amIdle and messages together under the semaphore, giving one consistent snapshot.
	 */
	protected static final TerminationData checkLocalIdle() {
	    termination.acquire();
	    try {
		return new TerminationData(amIdle,messages);
	    } finally {
		termination.release();
	    }
	}

	
	/**
	 * These overloads pass straight to RJX and convert RemoteException to
	 * rjCommunicationException.
	 */
	public static VM createVM(String name, String host) {
	    try {
		Debug.println("rjvm's createVM1 "+name+" "+host);
		return rjx.createVM( name, host );
	    } catch ( RemoteException re ) {
	    throw new rjCommunicationException(re);
	    }
	}


	public static VM createVM( VM parent, String name ) {
	    try {
		Debug.println("rjvm's createVM2 "+parent+" "+name);
		return rjx.createVM( parent, name );
	    } catch ( RemoteException re ) {
	    throw new rjCommunicationException(re);
	    }
	}
	
	public static VM createVM( String hostName, String vmName, String className, Class[] ats, Object[] args ) {
	    try {
		Debug.println("rjvm's createVM3 "+hostName+" "+vmName);
		return rjx.createVM( hostName, vmName, className, ats, args );
	    } catch ( RemoteException re ) {
	    throw new rjCommunicationException(re);
	    }
	}
	
	public static VM createVM( VM parent, String vmName, String className, Class[] ats, Object[] args ) {
	    try {
	    	System.out.println("rjvm's createVM4 "+parent+" "+vmName);
	    	return rjx.createVM( parent, vmName, className, ats, args );
	    } catch ( RemoteException re ) {
	    	throw new rjCommunicationException( re );
	    }
	}
	
} // RJVM
