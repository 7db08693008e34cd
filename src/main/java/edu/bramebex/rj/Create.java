package edu.bramebex.rj;

/**
 * <p>Provides support for creating remote objects.</p>
 *
 */
public class Create
{
  public static OpMethod newVMOpMethod = null;
  public static OpMethod newROOpMethod = null;

  public static OpProxy newVM = null;
  public static OpProxy newRO = null;

  /**
   * Failures while building the op proxies are only printed, so these four fields can stay null
   * and any later use of them fails then.
   */
  static
  {
  	try
    {
      newVMOpMethod = new OpMethod()
      { public void codeBlock(Invocation inv)
        { inv.setReturnValue(createVM((String)inv.getParam(0))); }
      };
      newVM = new OpProxy(newVMOpMethod);
      newROOpMethod = new OpMethod()
      { public void codeBlock(Invocation inv)
         { VM host = (VM)inv.getParam(0);
           String className = (String)inv.getParam(1);
           // The third parameter is an Invocation whose own parameters are the constructor
           // arguments, copied here in order.
           Invocation argsInv = (Invocation)inv.getParam(2);
           Object[] args = new Object[argsInv.paramsLength()];
           for(int i=0; i < argsInv.paramsLength(); i++)
          	 args[i] = argsInv.getParam(i);
           inv.setReturnValue(createInstance(host,className,args)); }
      };
      newRO = new OpProxy(newROOpMethod);
    }catch (Exception e)
    { System.err.println("'s");
      e.printStackTrace(); }
  }

 //private constructor  
  private Create()
  {}

  /**
   * <p>Creates a new RJ virtual machine on the same host as this
   * virtual machine.</p>
   *
   * @return a VM object that represents the new virtual machine
   */
  public static VM createVM()
  { Debug.println("RJHelper createVM1");
    return createVM(rjvm.thisVM.host);
  }

  /**
   * <p>Creates a new RJ virtual machine on the named host.</p>
   *
   * @param host the host on which to create an RJ virtual machine
   * @return a VM object that represents the new virtual machine
   */
  public static VM createVM(String host)
  { return rjvm.createVM(host,rjvm.thisVM.host); }

  public static RemoteRefs createInstance(String className, Object... args)
  { return createInstance(VM.currentVM(), className, args); }

  /**
   * Argument types come from each argument's runtime class, so primitives map to wrapper classes
   * and a null argument throws NullPointerException before any remote call.
   */
  public static RemoteRefs createInstance(VM vm, String className, Object... args)
  { Class[] types = new Class[args.length];
    for (int i=0; i<args.length; i++)
    { types[i] = args[i].getClass();
      Debug.println("createInstance type =" + types[i]); }
	Debug.println("createInstance vm.rjVM =" + vm.rjVM);
    RemoteRefs refs = rjvm.createInstance(vm.rjVM, className, types, args);
	Debug.println("createInstance back OK " + refs);
	return refs;
  }
  
  /**
   * <p>Returns the VM object that represents the current RJ virtual machine.</p>
   *
   * @return this RJ virtual machine
   */
  public static VM getThisVM()
  { return VM.currentVM(); }
}
