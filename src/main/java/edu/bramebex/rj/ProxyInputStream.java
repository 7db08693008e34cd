package edu.bramebex.rj;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a RemoteInputStream; a read returns as soon as some bytes are there, so one typed line
 * reaches a reader without waiting for a full buffer.
 */
public class ProxyInputStream extends InputStream {

    private RemoteInputStream in;

    public ProxyInputStream( RemoteInputStream in ) {
	this.in = in;
    }

    public int read() throws IOException {
	byte[] one = new byte[1];
	return ( read(one, 0, 1) < 0 ) ? -1 : one[0] & 0xff;
    }

    public int read( byte[] b, int off, int len ) throws IOException {
	if ( len == 0 ) {
	    return 0;
	}
	byte[] got = in.read(len);
	if ( got == null ) {
	    return -1;
	}
	System.arraycopy(got, 0, b, off, got.length);
	return got.length;
    }
}
