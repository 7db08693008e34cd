package edu.bramebex.rj;

import java.rmi.RemoteException;

/** A failed remote call, unchecked; the RemoteException is its cause. */
public class rjCommunicationException extends RuntimeException {

    static final long serialVersionUID = 0;

    public rjCommunicationException( RemoteException re ) {
	super(re);
    }
}
