package com.soltevo.snmp;

/**
 * Told before and after each poll delivers its values.
 */
public interface SnmpSourceXactCallback {

    void startTransaction(SnmpSource source);

    void endTransaction(SnmpSource source);
}
