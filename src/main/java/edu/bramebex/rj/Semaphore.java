package edu.bramebex.rj;

/** A counting semaphore, not tied to an owning thread, whose acquire waits uninterruptibly. */
public class Semaphore extends java.util.concurrent.Semaphore {

    static final long serialVersionUID = 0;

    public Semaphore( int permits ) {
	super(permits);
    }

    public void acquire() {
	acquireUninterruptibly();
    }
}
