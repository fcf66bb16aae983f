package com.soltevo.snmp;

import static org.junit.Assert.assertEquals;

import filer.FilerStub;
import java.util.HashMap;
import java.util.Map;

/** Records each value a source hands on, and whether it came inside a transaction. */
class Recorder implements SnmpSourceCallback, SnmpSourceXactCallback {
    static final String UP = FilerStub.UPTIME, NUM = ".1.3.6.1.4.1.9.1", STR = ".1.3.6.1.4.1.9.2";
    static final String TEXT = "a b=c&d";

    final Map<String, String> values = new HashMap<>();
    int open, ended;

    static FilerStub filer() throws Exception {
	return new FilerStub(0, 0, NUM + "=42", STR + "=" + TEXT);
    }

    void register(SnmpSource s, String... oids) {
	s.addXactCallback(this);
	for (String oid : oids) s.addVariable(oid, this);
    }

    /** The uptime, the number and the string of one answer, stamped with its uptime. */
    void assertPolled(SnmpSource s) {
	long up = s.upTime();
	assertEquals(Map.of(UP, "1 " + up + " " + up + " null", NUM, "1 " + up + " 42 null",
			    STR, "1 " + up + " -1 " + TEXT), values);
	assertEquals("transactions open, ended", "0, 1", open + ", " + ended);
    }

    public void startTransaction(SnmpSource s) { open++; }

    public void endTransaction(SnmpSource s) { open--; ended++; }

    public void update(String oid, long timestamp, long lval, String sval) {
	values.put(oid, open + " " + timestamp + " " + lval + " " + sval);
    }
}
