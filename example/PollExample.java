import com.soltevo.console.FilerManager;
import com.soltevo.snmp.SnmpSource;
import com.soltevo.snmp.SnmpSourceSwitch;
import com.soltevo.util.Release;

/**
 * Polls OIDs from a filer a few times and prints each value with its timestamp.
 * Arguments: filer name, AppApi URL, OIDs.
 */
public class PollExample {
    public static void main(String[] args) throws InterruptedException {
	System.out.println(Release.id);
	System.out.println(Release.builddate);
	SnmpSource source = SnmpSourceSwitch.newSnmpSource(new FilerManager(args[0], args[1]));
	for (int i = 2; i < args.length; i++) {
	    source.addVariable(args[i], (oid, timestamp, lval, sval) ->
		System.out.println(timestamp + " " + oid + " = " + (sval != null ? sval : "" + lval)));
	}
	for (int i = 0; i < 3; i++) {
	    source.send();
	    source.receive();
	    if (source.timedOut()) {
		System.out.println("The filer " + args[0] + " timed out.");
	    }
	    Thread.sleep(1000);
	}
    }
}
