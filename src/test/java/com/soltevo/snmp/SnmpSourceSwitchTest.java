/*
 * Checks that when listening on a socket is refused, the switch hands out AppApi sources, and that
 * copies keep that type.
 */
package com.soltevo.snmp;

import static org.junit.Assert.*;

import com.soltevo.console.FilerManager;
import java.security.Permission;
import org.junit.Test;

/** Runs in a JVM of its own (pom.xml): the switch probes once in its class's life. */
public class SnmpSourceSwitchTest {

    @Test
    public void noDatagramSocketSwitchesToTheAppApi() {
	// Everything is allowed except listening, so opening the UDP socket is the only thing that
	// fails.
	System.setSecurityManager(new SecurityManager() {
	    public void checkPermission(Permission p) {
	    }

	    public void checkListen(int port) {
		throw new SecurityException("no listening");
	    }
	});
	try {
	    SnmpSource s = SnmpSourceSwitch.newSnmpSource(new FilerManager("127.0.0.1", "http://127.0.0.1:1/api"));
	    assertTrue(s instanceof ApiSnmpSource && SnmpSourceSwitch.isUsingApi());
	    assertTrue(SnmpSourceSwitch.copySnmpSource(s) instanceof ApiSnmpSource);
	} finally {
	    // Removed in finally so a failed assertion still gives back the JVM's normal permissions.
	    System.setSecurityManager(null);
	}
    }
}
