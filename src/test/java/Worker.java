import edu.bramebex.rj.rjvm;
import java.rmi.RemoteException;

/** A program's own VM type, built by rjvm with the arguments given to createVM. */
public class Worker extends rjvm
{
  public Worker(String host) throws RemoteException
  { super("worker", host); }
}
