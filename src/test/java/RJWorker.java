import edu.bramebex.rj.VM;
import edu.bramebex.rj.rjvm_intf;

/** The handle of a Worker VM. */
public class RJWorker extends VM
{
  public RJWorker(String name, rjvm_intf rjVM)
  { super(name, rjVM); }
}
