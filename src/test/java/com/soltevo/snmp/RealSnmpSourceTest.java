/*
 * Runs RealSnmpSource against a FilerStub's SNMP port. It checks one GET's values and stamps, the
 * timeout against a socket that never replies, and that the switch picks the UDP source when
 * sockets can be opened.
 */
package com.soltevo.snmp;

import static com.soltevo.snmp.Recorder.*;
import static org.junit.Assert.*;

import com.soltevo.console.FilerManager;
import filer.FilerStub;
import java.net.DatagramSocket;
import org.junit.After;
import org.junit.Test;

public class RealSnmpSourceTest {
    final FilerStub filer;
    final Recorder r = new Recorder();
    /**
     * RealSnmpSource reads only the filer name, so the AppApi URL is never called here.
     */
    final FilerManager fm = new FilerManager("127.0.0.1", "http://127.0.0.1:1/api");

    public RealSnmpSourceTest() throws Exception {
	filer = filer();
	// This is set before any source is built, because reconnect() reads the port when a source is
	// constructed.
	System.setProperty("snmp.port", "" + filer.snmpPort());
    }

    @After
    public void stop() throws Exception {
	filer.stop();
    }

    @Test
    public void getBringsEveryValueStampedWithItsUptime() {
	RealSnmpSource s = new RealSnmpSource(fm);
	r.register(s, UP, NUM, STR);
	s.send();
	assertTrue(s.receive());
	r.assertPolled(s);
    }

    @Test
    public void noAnswerTimesOut() throws Exception {
	try (DatagramSocket silent = new DatagramSocket()) {
	    // The port is overridden so that the GET goes to a socket that is bound but never answers.
	    System.setProperty("snmp.port", "" + silent.getLocalPort());
	    RealSnmpSource s = new RealSnmpSource(fm);
	    r.register(s, NUM);
	    s.send();
	    assertFalse(s.receive());
	    assertTrue(s.timedOut() && s.stopped());
	    assertTrue(r.values.isEmpty());
	    // One poll that got no answer still ends its transaction once.
	    assertEquals("transactions open, ended", "0, 1", r.open + ", " + r.ended);
	}
    }

    @Test
    public void switchGivesUdpSourceAndCopiesItsType() {
	SnmpSource s = SnmpSourceSwitch.newSnmpSource(fm);
	assertTrue(s instanceof RealSnmpSource && !SnmpSourceSwitch.isUsingApi());
	assertTrue(SnmpSourceSwitch.copySnmpSource(s) instanceof RealSnmpSource);
    }
}
