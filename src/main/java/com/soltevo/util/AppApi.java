package com.soltevo.util;

import java.net.URL;
import java.net.URLConnection;

//
// Posts a request to the appliance's AppApi and reads the response pairs.
//

public class AppApi {
  public static final int TIMEOUT = 2000;

  /**
   * When timed, the call ends within about TIMEOUT, with status 5 and a "Timeout" message.
   */
  public static void invoke(String url, Pairs request, Pairs response, boolean timed) {
    try {
      URLConnection uc = new URL(url).openConnection();
      uc.setDoOutput(true);
      if (timed) {
        uc.setConnectTimeout(TIMEOUT);
        uc.setReadTimeout(TIMEOUT);
      }
      InvokeThread it = new InvokeThread(uc, request, response);
      it.start();
      it.join(timed ? TIMEOUT : 0);
      if (!it.done) {
        it.terminate();
      }
    } catch (Exception e) {
      response.set("status", "5");
      response.set("message", "AppApi.invoke got " + e);
    }
  }
}
