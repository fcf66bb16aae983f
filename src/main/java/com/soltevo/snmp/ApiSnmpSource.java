package com.soltevo.snmp;

import com.soltevo.console.FilerManager;
import com.soltevo.util.Pairs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Polls values through the AppApi rather than SNMP over UDP; each send() asks for every registered
 * OID in one request.
 */
public class ApiSnmpSource implements SnmpSource {

    public static final int DEFAULT_TIMEOUT = 1000; 

    private int timeout_ = DEFAULT_TIMEOUT;

    // OID of the uptime value; its value in each AppApi response
    // timestamps all values delivered in that response.
    private static final String TIMETICKS_OID = ".1.3.6.1.2.1.1.3.0";

    protected String host_;
    Vector variables_;
    Hashtable varMappings_;
    Vector xactUpcalls_;

    boolean timedOut_;
    boolean stopped_;

    //
    // The most recent value for SysUpTime,
    // carried on the most recently received response.
    //

    long timestamp_;

    FilerManager fm_;

    private static final boolean debug = false;

    public ApiSnmpSource(FilerManager fm) {

	fm_ = fm;
	host_ = fm.getFilerName();

	variables_ = new Vector();
	varMappings_ = new Hashtable();
	xactUpcalls_ = new Vector();

	timedOut_ = false;
	stopped_ = false;

	// we always want the value of TIMETICKS_OID
	addVariable(TIMETICKS_OID, null);

	reconnect();
    }

    /**
     * The tables are shared, not copied, so an OID or callback added through either source is seen
     * by both.
     */
    public ApiSnmpSource(ApiSnmpSource prev) {
        this.timeout_ = prev.timeout_;
	fm_ = prev.fm_;
	host_ = prev.host_;

	// Share the variable tables and callbacks with the previous source.

	variables_ = prev.variables_;
	varMappings_ = prev.varMappings_;
	xactUpcalls_ = prev.xactUpcalls_;

	timedOut_ = false;
	stopped_ = false;

	reconnect();
    }

    public boolean isExpensive() {
	return true;
    }

    protected synchronized void reconnect() {
    }

    public void send() {
	// notify all registered callbacks that a transaction is beginning.
	Enumeration en = xactUpcalls_.elements();
	while (en.hasMoreElements()) {
	    SnmpSourceXactCallback cb = (SnmpSourceXactCallback) en.nextElement();
	    cb.startTransaction(this);
	}

	Pairs req = new Pairs();

	req.set("api", "/monitor/getvar");
	req.set("host", host_);

	String vals = null;
	Enumeration oids = varMappings_.keys();
	while (oids.hasMoreElements()) {
	    String varName = (String) oids.nextElement();
	    // Builds a comma-separated list; keys a and b give "a,b". It is never null, since every
	    // table is created by the first constructor, which registers TIMETICKS_OID.
	    if (vals == null) {
		vals = varName;
		continue;
	    }
	    vals += "," + varName;
	}
	req.set("vals", vals);

	Pairs response = new Pairs();
	int status = fm_.api(req, response, true);

	// check if there is a timeout, and handle it appropriately.
	String mesg = response.get("message");
	// Status 5 with "Timeout" or "Exception" in the message marks the source timed out and
	// stopped. No value is updated and there is no pause. Other status 5 messages fall through and
	// clear both flags.
	if (status == 5) {
	    if (mesg != null && (mesg.indexOf("Timeout")>=0 || mesg.indexOf("Exception")>=0)) {
		timedOut_ = true;
		stopped_ = true;
		endTransactions();
		return;

	    }
	} 

	timedOut_ = false;
	stopped_ = false;

	// The timestamp is read before the values so every value carries this response's uptime. If it
	// is missing or unparsable, the previous timestamp is reused.
	String upts = response.get(TIMETICKS_OID);

	if (upts == null) {
	    System.out.println ("No value for " + TIMETICKS_OID + " (TIMETICKS_OID)!");
	} else {

	    try {
		timestamp_ = Long.parseLong(upts);
	    } catch (NumberFormatException nfe) {
		System.out.println ("Unable to parse timeticks value: " + upts);
	    }
	}

	Enumeration en2 = varMappings_.keys();
	while (en2.hasMoreElements()) {
	    String name = (String) en2.nextElement();
	    String valstr = response.get(name);
	    if (valstr == null) {
		System.out.println("Can't find value for " + name + " in AppApi output!?");
		continue;
	    }

	    SnmpSourceOID oid = (SnmpSourceOID) varMappings_.get(name);

	    long lval = 0;
	    try {
		// A non-numeric value becomes -1 and is also passed as a string. A negative number such as
		// "-3" also gets its string passed.
		lval = Long.parseLong(valstr);
	    } catch (NumberFormatException nfe) {
		lval = -1;
	    }

	    String sval = null;

	    // only pass the string if we couldn't convert
	    // this to an integer.
	    if (lval < 0) {
		sval = valstr;
	    }

	    // This value is stamped with the timestamp from the 
	    // request.  
	    oid.update(timestamp_, lval, sval);    
	}

	// Transactions end before the pause, so callbacks are not held open while sleeping.
	endTransactions();

	// timeout_ sets the gap between polls, 1000 ms by default.
	try {
	    // pause between updates
	    Thread.sleep(timeout_);
	} catch (InterruptedException ie) {
	    System.err.println ("Interrupted");
	}
    }

    private void endTransactions() {
	// notify all registered callbacks that the transaction is ending.
	Enumeration en = xactUpcalls_.elements();
	while (en.hasMoreElements()) {
	    SnmpSourceXactCallback cb = (SnmpSourceXactCallback) en.nextElement();
	    cb.endTransaction(this);
	}   
    }

    public synchronized boolean receive() {
	return true;
    }

    public synchronized void addVariable(String oid, SnmpSourceCallback cb) {

	// This method always keeps around a list of variables of interest,
	// or OIDs.  It is possible for the same OID to be in the hashtable
	// once, with many callbacks.

	SnmpSourceOID var = (SnmpSourceOID) varMappings_.get(oid);
	if (var == null) {
	    var = new SnmpSourceOID(this, oid);
	    varMappings_.put(oid, var);
	    variables_.addElement(var);
	}

	// A null callback only registers the OID. A repeated OID reuses its entry.
	if (cb != null) {
	    var.addCallback(cb);
	}
    }

    public synchronized void addXactCallback(SnmpSourceXactCallback cb) {
	// A callback is kept at most once.
	if (xactUpcalls_.contains(cb)) {
	    return;
	}
	xactUpcalls_.addElement(cb);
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

    public long upTime() {
	return timestamp_;
    }
}
