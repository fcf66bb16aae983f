/*
 * Polls a filer over SNMP v2c on UDP. Each send() starts the transaction callbacks, builds one GET
 * holding every registered OID and sends it asynchronously; snmp4j then calls onResponse on its
 * own thread, which stores the answer and wakes receive(). receive() waits for that answer, stamps
 * every value with the uptime it carries, hands each value to its SnmpSourceOID and ends the
 * transactions. So send() must come before each receive(). The copy constructor opens a new
 * session but shares the OID and transaction tables with the source it copies.
 */
package com.soltevo.snmp;

import com.soltevo.console.FilerManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Polls values with SNMP over UDP; each send() asks for every registered OID in one GET, and
 * receive() takes the answer. The port is 161 unless the system property snmp.port names another.
 */
public class RealSnmpSource implements SnmpSource, ResponseListener {

    /**
     * Timeout in milliseconds given to each request; receive() waits twice this long before it
     * gives up.
     */
    public static final int DEFAULT_TIMEOUT = 1000;

    private static final String TIMETICKS_OID = ".1.3.6.1.2.1.1.3.0";

    protected String host_;
    Hashtable varMappings_;
    Vector xactUpcalls_;

    boolean timedOut_;
    boolean stopped_;

    long timestamp_;

    Snmp snmp_;
    CommunityTarget target_;
    PDU response_;

    public RealSnmpSource(FilerManager fm) {
	host_ = fm.getFilerName();

	varMappings_ = new Hashtable();
	xactUpcalls_ = new Vector();

	// we always want the value of TIMETICKS_OID
	addVariable(TIMETICKS_OID, null);

	reconnect();
    }

    // The tables are shared, not copied, as in ApiSnmpSource.
    public RealSnmpSource(RealSnmpSource prev) {
	host_ = prev.host_;

	varMappings_ = prev.varMappings_;
	xactUpcalls_ = prev.xactUpcalls_;

	reconnect();
    }

    public boolean isExpensive() {
	return false;
    }

    protected synchronized void reconnect() {
	// The port is read again on every reconnect, so setting snmp.port before a source is built
	// redirects it, as the tests do.
	target_ = new CommunityTarget(GenericAddress.parse("udp:" + host_ + "/"
		+ Integer.getInteger("snmp.port", 161)), new OctetString("public"));
	target_.setVersion(SnmpConstants.version2c);
	target_.setTimeout(DEFAULT_TIMEOUT);
	try {
	    snmp_ = new Snmp(new DefaultUdpTransportMapping());
	    snmp_.listen();
	} catch (IOException ioe) {
	    System.out.println("Unable to open SNMP session: " + ioe.getMessage());
	}
    }

    public void send() {
	// Transactions start before the request leaves, and receive() ends them whether or not an
	// answer comes, so each start has a matching end.
	Enumeration en = xactUpcalls_.elements();
	while (en.hasMoreElements()) {
	    ((SnmpSourceXactCallback) en.nextElement()).startTransaction(this);
	}

	PDU pdu = new PDU();
	Enumeration oids = varMappings_.keys();
	while (oids.hasMoreElements()) {
	    pdu.add(new VariableBinding(new OID((String) oids.nextElement())));
	}
	// The old answer is cleared under the same lock that onResponse and receive use, so receive()
	// can't take an answer from an earlier poll.
	synchronized (this) {
	    response_ = null;
	}
	try {
	    snmp_.send(pdu, target_, null, this);
	} catch (IOException ioe) {
	    System.out.println("Unable to send SNMP request: " + ioe.getMessage());
	}
    }

    public synchronized void onResponse(ResponseEvent event) {
	((Snmp) event.getSource()).cancel(event.getRequest(), this);
	// On an snmp4j timeout the response is null, so notifyAll wakes receive() with nothing to take
	// and it goes back to waiting.
	response_ = event.getResponse();
	notifyAll();
    }

    // Waits at most twice DEFAULT_TIMEOUT for the answer to send(); says whether one came.
    public synchronized boolean receive() {
	long end = System.currentTimeMillis() + 2 * DEFAULT_TIMEOUT;
	// The time left is worked out again after each wake-up. For example, if a null wake-up comes
	// 700 ms into the 2000 ms budget, the loop waits 1300 ms more.
	for (long left = 2 * DEFAULT_TIMEOUT; response_ == null && left > 0;
	     left = end - System.currentTimeMillis()) {
	    try {
		wait(left);
	    } catch (InterruptedException ie) {
		// An interrupt ends the wait; without an answer, the poll counts as timed out.
		break;
	    }
	}

	timedOut_ = response_ == null;
	stopped_ = timedOut_;
	if (!timedOut_) {
	    // The uptime is read before any value, so all values of one answer carry the same stamp.
	    // If it is absent, the stamp from the last poll stays.
	    Variable up = response_.getVariable(new OID(TIMETICKS_OID));
	    if (up != null) {
		timestamp_ = up.toLong();
	    }
	    // The uptime OID is also in the table, so its own callbacks get it with lval equal to the
	    // stamp.
	    Enumeration en = varMappings_.keys();
	    while (en.hasMoreElements()) {
		String name = (String) en.nextElement();
		Variable v = response_.getVariable(new OID(name));
		// An OID that is missing or answered with an exception such as noSuchObject gets no
		// callback this poll.
		if (v == null || v.isException()) {
		    System.out.println("Can't find value for " + name + " in SNMP response!?");
		    continue;
		}
		// A non-number becomes -1; the text goes along when lval < 0, as in ApiSnmpSource.
		long lval = v instanceof AssignableFromLong || v instanceof AssignableFromInteger
		    ? v.toLong() : -1;
		((SnmpSourceOID) varMappings_.get(name)).update(timestamp_, lval,
								lval < 0 ? v.toString() : null);
	    }
	}

	Enumeration en = xactUpcalls_.elements();
	while (en.hasMoreElements()) {
	    ((SnmpSourceXactCallback) en.nextElement()).endTransaction(this);
	}
	return !timedOut_;
    }

    /**
     * A duplicate OID reuses its entry and adds the callback to it; a null callback only puts the
     * OID in every GET.
     */
    public synchronized void addVariable(String oid, SnmpSourceCallback cb) {
	SnmpSourceOID var = (SnmpSourceOID) varMappings_.get(oid);
	if (var == null) {
	    var = new SnmpSourceOID(this, oid);
	    varMappings_.put(oid, var);
	}
	if (cb != null) {
	    var.addCallback(cb);
	}
    }

    public synchronized void addXactCallback(SnmpSourceXactCallback cb) {
	if (!xactUpcalls_.contains(cb)) {
	    xactUpcalls_.addElement(cb);
	}
    }

    public synchronized void removeXactCallback(SnmpSourceXactCallback cb) {
	xactUpcalls_.removeElement(cb);
    }

    public boolean timedOut() {
	return timedOut_;
    }

    public boolean stopped() {
	return stopped_;
    }

    /**
     * In hundredths of a second, from the last answer; 0 before any answer.
     */
    public long upTime() {
	return timestamp_;
    }
}
