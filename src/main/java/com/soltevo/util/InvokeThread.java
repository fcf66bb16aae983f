/*
 * Sends one request over a URLConnection on its own thread: writes the encoded input pairs, reads
 * the reply line by line into the output pairs, then sets done and wakes waiters. An I/O failure
 * or a call to terminate instead puts status 5 and a message into the output pairs. Each exit goes
 * through a synchronized setter that calls notifyAll, so a caller waiting on this object is
 * released once done is true.
 */
package com.soltevo.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

//
// Invokes the API in a separate thread in order to handle any
// possible timeouts.
//

class InvokeThread extends Thread {
  public boolean done;
  Pairs _outpairs;
  Pairs _inpairs;

  URLConnection _uc;

  public InvokeThread(URLConnection conn, Pairs inpairs, Pairs outpairs) {
    _outpairs = outpairs;
    _inpairs = inpairs;
    _uc = conn;
    done = false;
  }

  //
  // Thread which connects to the appliance and grabs the response.
  //
  public void run() {
          //
          // Send the invocation request
          //
          try (OutputStream ostr = _uc.getOutputStream()) {
            String sreq = _inpairs.toEncodedString();
            int ilen = sreq.length();
            byte[] bytes = new byte[ilen];
            // This getBytes form keeps only the low eight bits of each char, giving one byte per
            // character.
            sreq.getBytes(0, ilen, bytes, 0);
            ostr.write(bytes);
          } catch (IOException ioe) {
            setError("AppApi.invoke run got IOException trying to write, msg=" + ioe.getMessage());
	    return;
          }

          //
          // Read response back from appliance
          //
          try (DataInputStream strin = new DataInputStream(_uc.getInputStream())) {
            String str;
            while ((str = strin.readLine()) != null) {
              _outpairs.addCGIEncodedValues(str);
            }
          } catch (IOException ioe) {
            setError("AppApi.invoke readLine got IOException, msg=" + ioe.getMessage());
	    return;
          }

	  ok();
  }

  public synchronized void terminate() {
	// The error is set before stopping, so a caller woken here sees status 5 and the timeout
	// message.
	setError("Timeout while waiting for API to return");
	stop();
  }

  private synchronized void ok() {
    done = true;
    notifyAll();
  }

  private synchronized void setAuthError() {
    _outpairs.set("status", "3");
    _outpairs.set("message", "Authentication error");
    done = true;
    notifyAll();
  }

  private synchronized void setError(String msg) {
    _outpairs.set("status", "5");
    _outpairs.set("message", msg);
    done = true;
    notifyAll();
  }
}
