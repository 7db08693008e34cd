package edu.bramebex.rj;

import java.io.Serializable;

/** A virtual machine's answer to checkIdle: whether it is idle and its count of messages in transit. */
public class TerminationData implements Serializable {

    static final long serialVersionUID = 0;
    public boolean idle;
    public long messages;

    public TerminationData( boolean idle, long messages ) {
	this.idle = idle;
	this.messages = messages;
    }
}
