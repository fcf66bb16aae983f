/*
 * Runs ApiSnmpSource against a FilerStub served over HTTP. It checks the values and stamps of one
 * poll, that a copy shares the registered OIDs, and that a filer which is silent, refuses the
 * connection or answers too slowly counts as timed out.
 */
package com.soltevo.snmp;

import static com.soltevo.snmp.Recorder.*;
import static org.junit.Assert.*;

import com.soltevo.console.FilerManager;
import filer.FilerStub;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

public class ApiSnmpSourceTest {
    final FilerStub filer;
    final Recorder r = new Recorder();

    public ApiSnmpSourceTest() throws Exception {
	filer = filer();
    }

    @After
    public void stop() throws Exception {
	filer.stop();
    }

    static ApiSnmpSource source(int port) {
	return new ApiSnmpSource(new FilerManager("127.0.0.1", "http://127.0.0.1:" + port + "/api"));
    }

    @Test
    public void oneSendBringsEveryValueStampedWithItsUptime() {
	ApiSnmpSource s = source(filer.httpPort());
	r.register(s, UP, NUM, STR);
	// Only send() is called, so these tests expect values to be delivered by send() itself.
	s.send();
	r.assertPolled(s);
    }

    @Test
    public void copyPollsOnItsOwnAndSharesItsOids() {
	ApiSnmpSource s = source(filer.httpPort());
	r.register(s, UP, NUM);
	SnmpSource copy = SnmpSourceSwitch.copySnmpSource(s);
	copy.addVariable(STR, r);
	copy.send();
	r.assertPolled(copy);
	r.values.clear();
	// The OID was added through the copy alone, so the original delivering it shows the table is
	// shared.
	s.send();
	assertTrue(r.values.containsKey(STR));
    }

    @Test(timeout = 5000)
    public void silentOrClosedFilerTimesOut() throws Exception {
	try (ServerSocket silent = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
	    // One port accepts connections and never answers; the other has been closed, so connecting
	    // to it is refused.
	    closed.close();
	    for (ServerSocket port : new ServerSocket[] { silent, closed }) {
		ApiSnmpSource s = source(port.getLocalPort());
		r.register(s, NUM);
		s.send();
		assertTrue(s.timedOut() && s.stopped());
		assertTrue(r.values.isEmpty());
	    }
	    // Both sources report to the same recorder, so two polls give two ended transactions and
	    // none left open.
	    assertEquals("transactions open, ended", "0, 2", r.open + ", " + r.ended);
	}
    }

    @Test(timeout = 3500)
    public void slowFilerTimesOut() throws Exception {
	try (ServerSocket slow = new ServerSocket(0)) {
	    new Thread(() -> {
		try (var c = slow.accept()) {
		    // A newline every 500 ms keeps each read inside the socket read timeout, so only the
		    // overall time bound on the call can end it.
		    for (String l = "HTTP/1.0 200\r\n\r\n"; ; l = "\n", Thread.sleep(500))
			c.getOutputStream().write(l.getBytes());
		} catch (Exception e) {
		}
	    }).start();
	    ApiSnmpSource s = source(slow.getLocalPort());
	    s.send();
	    assertTrue(s.timedOut());
	}
    }
}
