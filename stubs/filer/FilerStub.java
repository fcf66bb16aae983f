/*
 * Answers GETs for OID=value pairs over HTTP and SNMP on the loopback, along with an uptime
 * counted from its own start.
 */
package filer;

import com.soltevo.util.Pairs;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the filer, a device that is not rebuilt: on the loopback it serves the AppApi's
 * /monitor/getvar over HTTP and SNMP GETs over UDP, from OID=value pairs and its own uptime.
 * Arguments: HTTP port, SNMP port (0 takes a free one), OID=value...
 */
public class FilerStub {
    public static final String UPTIME = ".1.3.6.1.2.1.1.3.0";

    final long start = System.currentTimeMillis();
    final Map<String, String> values = new HashMap<>();
    final HttpServer http;
    final DefaultUdpTransportMapping udp;
    final Snmp snmp;

    public FilerStub(int httpPort, int snmpPort, String... pairs) throws IOException {
	for (String p : pairs) {
	    values.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
	}
	http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
	http.createContext("/", ex -> {
	    Pairs req = new Pairs(), resp = new Pairs();
	    req.addCGIEncodedValues(new String(ex.getRequestBody().readAllBytes()));
	    resp.set("status", "1");
	    if ("/monitor/getvar".equals(req.get("api"))) {
		resp.set("status", "0");
		for (String oid : req.get("vals").split(",")) {
		    if (value(oid) != null) resp.set(oid, value(oid));
		}
	    }
	    byte[] body = resp.toEncodedString().getBytes();
	    ex.sendResponseHeaders(200, body.length);
	    try (OutputStream os = ex.getResponseBody()) {
		os.write(body);
	    }
	});
	http.start();
	udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + snmpPort));
	snmp = new Snmp(udp);
	snmp.addCommandResponder(new org.snmp4j.CommandResponder() {
	    public <A extends Address> void processPdu(org.snmp4j.CommandResponderEvent<A> ev) {
		PDU pdu = ev.getPDU();
		for (VariableBinding vb : pdu.getVariableBindings()) vb.setVariable(variable(vb.getOid()));
		pdu.setType(PDU.RESPONSE);
		try {
		    ev.getMessageDispatcher().returnResponsePdu(ev.getMessageProcessingModel(),
			ev.getSecurityModel(), ev.getSecurityName(), ev.getSecurityLevel(), pdu,
			ev.getMaxSizeResponsePDU(), ev.getStateReference(), new StatusInformation());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
	snmp.listen();
    }

    // The value held for oid; the uptime in hundredths of a second.
    String value(String oid) {
	return UPTIME.equals(oid) ? "" + (System.currentTimeMillis() - start) / 10 : values.get(oid);
    }

    Variable variable(OID oid) {
	String v = value("." + oid);
	if (v == null) return Null.noSuchObject;
	if (oid.equals(new OID(UPTIME))) return new TimeTicks(Long.parseLong(v));
	try {
	    return new Integer32(Integer.parseInt(v));
	} catch (NumberFormatException e) {
	    return new OctetString(v);
	}
    }

    public int httpPort() {
	return http.getAddress().getPort();
    }

    public int snmpPort() {
	return udp.getListenAddress().getPort();
    }

    public void stop() throws IOException {
	http.stop(0);
	snmp.close();
    }

    public static void main(String[] args) throws IOException {
	new FilerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
		      java.util.Arrays.copyOfRange(args, 2, args.length));
    }
}
