package edu.bramebex.rj;

import java.io.Serializable;

/**
 * <p>What creating an object on a VM hands back: its class and the object itself, which an
 * exported remote object replaces by its stub on the way.</p>
 */
public class RemoteRefs implements Serializable
{
  static final long serialVersionUID = 0L;

  public Class remoteClass;
  public Object ref;

  public RemoteRefs(Class remoteClass, Object ref)
  { this.remoteClass = remoteClass;
    this.ref = ref; }
}
