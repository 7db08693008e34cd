package edu.bramebex.rj;

/** Trace output to System.err, printed only when rjvm's verbosity is above 0. */
public class Debug {

    public static void println( String s ) {
	if ( rjvm.verbosity > 0 ) {
	    System.err.println(s);
	}
    }
}
