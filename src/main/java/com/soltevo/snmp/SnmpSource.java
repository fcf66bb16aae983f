package com.soltevo.snmp;

/**
 * A source of polled values: send() asks for every registered OID, receive() takes the answer.
 */
public interface SnmpSource {

    boolean isExpensive();

    void send();

    boolean receive();

    void addVariable(String oid, SnmpSourceCallback cb);

    void addXactCallback(SnmpSourceXactCallback cb);

    void removeXactCallback(SnmpSourceXactCallback cb);

    boolean timedOut();

    boolean stopped();

    long upTime();
}
