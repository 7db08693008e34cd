/*
 * Remote calls served by each VM process: creating objects by constructor, forced shutdown, host
 * lookup, heartbeat, and polling the idle state with its message count.
 */
package edu.bramebex.rj;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface rjvm_intf extends Remote {

    public void destroyVM() throws RemoteException;

    public RemoteRefs innerCreateInstance( String type, Class[] argTypes, Object[] args) 
    	throws RemoteException;
    	
    public Object innerCreateInstance( String type, Class[] argTypes, Object[] args, String proxyType )
    	throws RemoteException;

    public String getHost() throws RemoteException;

    public void ping() throws RemoteException;

    public TerminationData checkIdle() throws RemoteException ;

}
