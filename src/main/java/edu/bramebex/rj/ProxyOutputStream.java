/*
 * Adapts a RemoteOutputStream to OutputStream, so that each write becomes one remote call.
 */
package edu.bramebex.rj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Writes to a RemoteOutputStream. */
public class ProxyOutputStream extends OutputStream {

    private RemoteOutputStream out;

    public ProxyOutputStream( RemoteOutputStream out ) {
	this.out = out;
    }

    public void write( int b ) throws IOException {
	out.write(new byte[] { (byte) b });
    }

    public void write( byte[] b, int off, int len ) throws IOException {
	// Only the off to off+len slice is copied, because the remote write takes a whole array.
	out.write(Arrays.copyOfRange(b, off, off + len));
    }
}
