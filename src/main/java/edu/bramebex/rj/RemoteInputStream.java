package edu.bramebex.rj;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteInputStream extends Remote {

    /** Up to max bytes as soon as some are there; null at end of input. */
    public byte[] read( int max ) throws RemoteException;

}
