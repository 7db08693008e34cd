/*
 * Lists what a VM asks of the RJX server: console streams, its constructor parameters by VM name,
 * registration and idle reports, an explicit exit, and new VMs by host or parent, optionally of a
 * program's own class.
 */
package edu.bramebex.rj;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The RJX server that starts every rjvm: it serves their console, creates further virtual
 * machines and decides when the program has ended.
 */
public interface RJX extends Remote {

    public RemoteInputStream getStdIn() throws RemoteException;

    public RemoteOutputStream getStdOut() throws RemoteException;

    public RemoteOutputStream getStdErr() throws RemoteException;

    public Class[] getParamTypes( String vmName ) throws RemoteException;

    public Object[] getParamValues( String vmName ) throws RemoteException;

    public void hello( String vmName, VM vm, boolean idle ) throws RemoteException;

    public void exit( int code ) throws RemoteException;

    public void ping() throws RemoteException;

    public void idle( String vmName ) throws RemoteException;

    public void notIdle( String vmName ) throws RemoteException;

    public VM createVM( String name, String host ) throws RemoteException;

    public VM createVM( VM parent, String name ) throws RemoteException;

    public VM createVM( String hostName, String vmName, String className, Class[] ats, Object[] args )
    	throws RemoteException;

    public VM createVM( VM parent, String vmName, String className, Class[] ats, Object[] args )
    	throws RemoteException;

}
