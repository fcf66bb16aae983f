/*
 * Holds the callbacks of one OID. update() calls each of them in the order it was added, passing
 * along this OID and the values it got.
 */
package com.soltevo.snmp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One registered OID and the callbacks its values go to.
 */
public class SnmpSourceOID {

    SnmpSource source_;
    String oid_;
    Vector callbacks_ = new Vector();

    public SnmpSourceOID(SnmpSource source, String oid) {
	source_ = source;
	oid_ = oid;
    }

    public void addCallback(SnmpSourceCallback cb) {
	callbacks_.addElement(cb);
    }

    public void update(long timestamp, long lval, String sval) {
	Enumeration en = callbacks_.elements();
	while (en.hasMoreElements()) {
	    ((SnmpSourceCallback) en.nextElement()).update(oid_, timestamp, lval, sval);
	}
    }
}
