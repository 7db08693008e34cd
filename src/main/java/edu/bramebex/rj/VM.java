package edu.bramebex.rj;

import java.io.Serializable;

/**
 * <p>The handle of one RJ virtual machine; a program's own VM type is a subclass named
 * <code>"RJ"+type</code> with the same constructor.</p>
 */
public class VM implements Serializable
{
  static final long serialVersionUID = 0L;

  public String name;
  public rjvm_intf rjVM;

  public VM(String name, rjvm_intf rjVM)
  { this.name = name;
    this.rjVM = rjVM; }

  /**
   * <p>Returns the VM of this JVM.</p>
   */
  public static VM currentVM()
  { return new VM(rjvm.vmName, rjvm.thisVM); }
}
