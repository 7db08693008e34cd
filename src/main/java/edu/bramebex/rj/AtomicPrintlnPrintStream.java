package edu.bramebex.rj;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream whose println hands the text and its line end to the stream in one write, so
 * lines printed by several threads or virtual machines never interleave mid-line.
 */
public class AtomicPrintlnPrintStream extends PrintStream {

    public AtomicPrintlnPrintStream( OutputStream out ) {
	super(out);
    }

    public void println( String x ) {
	print(x + System.lineSeparator());
    }

    public void println( Object x ) { println(String.valueOf(x)); }
    public void println( char[] x ) { println(String.valueOf(x)); }
    public void println( boolean x ) { println(String.valueOf(x)); }
    public void println( char x ) { println(String.valueOf(x)); }
    public void println( int x ) { println(String.valueOf(x)); }
    public void println( long x ) { println(String.valueOf(x)); }
    public void println( float x ) { println(String.valueOf(x)); }
    public void println( double x ) { println(String.valueOf(x)); }
}
