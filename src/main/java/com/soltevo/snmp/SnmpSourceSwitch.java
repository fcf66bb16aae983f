package com.soltevo.snmp;

import com.soltevo.console.FilerManager;

import java.net.DatagramSocket;

public class SnmpSourceSwitch {

    // If DatagramSockets cannot be created, then this 
    // class switches from using SNMP over UDP to 
    // using the AppApi.  This may not catch all problems.

    // The check is only done once, at the beginning.
 
    private static boolean _first = true;
    private static boolean _usingApi = false;

    public static boolean isUsingApi() {
	return _usingApi;
    }

    /**
     * The probe runs on the first call only. Its result stays in the static flags for the life of
     * the class.
     */
    private static void checkFirst() 
    {
	if (!_first) {
	    // do nothing, since we've already seen this.
	    return;
	}

	DatagramSocket d = null;
	try {
	    d = new DatagramSocket();
	    d.getLocalPort();
	    d.close();
	} catch (Exception e) {
	    System.out.println("Exception trying to create DatagramSocket: " + e.getMessage());
	    d = null;
	}

	if (d == null) {
	    System.out.println("Cannot use DatagramSockets..");
	    System.out.println("Switching to use of HTTP rather than SNMP!");
	    _usingApi = true;
	}

	_first = false;
    }

    public static SnmpSource newSnmpSource(FilerManager fm)
    {
	checkFirst();
	if (_usingApi) {
	    return new ApiSnmpSource(fm);
	} else {
	    return new RealSnmpSource(fm);
	}
    }

    /**
     * The copy takes its type from the prototype, not from _usingApi. Any other SnmpSource type
     * throws ClassCastException.
     */
    public static SnmpSource copySnmpSource(SnmpSource proto) 
    {
	checkFirst();
	if (proto instanceof ApiSnmpSource) {
	    return new ApiSnmpSource((ApiSnmpSource) proto);
	} else {
	    return new RealSnmpSource((RealSnmpSource) proto);
	}
    }
}
