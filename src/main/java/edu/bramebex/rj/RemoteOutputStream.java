/*
 * Remote byte sink; each write sends one whole array.
 */
package edu.bramebex.rj;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteOutputStream extends Remote {

    public void write( byte[] b ) throws RemoteException;

}
