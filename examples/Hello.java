// A short RJ program. After `mvn -B test` (or `mvn -B compile`), run it with
//   echo hi | java -cp target/classes edu.bramebex.rj.RJX_impl Hello
import edu.bramebex.rj.Create;
import edu.bramebex.rj.InLock;
import edu.bramebex.rj.RemoteRefs;
import edu.bramebex.rj.VM;
import edu.bramebex.rj.Version;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Hello
{
  public static void main(String[] args) throws Exception
  { System.out.println("RJ " + new Version().getVersion());
    VM vm = Create.createVM();
    RemoteRefs refs = Create.createInstance(vm, "edu.bramebex.rj.InLock_impl", "hello", false);
    InLock lock = (InLock) refs.ref;
    lock.lock();
    System.out.println("locked an InLock_impl on VM " + vm.name);
    lock.unlock();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    System.out.println(in.readLine());
  } // returns: the run ends by implicit termination
}
