package com.soltevo.snmp;

public interface SnmpSourceCallback {

    /**
     * One value of oid, stamped with the filer's uptime; sval is null unless lval is negative.
     */
    void update(String oid, long timestamp, long lval, String sval);
}
