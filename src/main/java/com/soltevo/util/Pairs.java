/*
 * Keeps named values in insertion order, and setting a name that exists replaces its value in
 * place. toEncodedString joins the pairs as UTF-8 URL-encoded name=value parts, so setting api to
 * /monitor/getvar and vals to x,y gives api=%2Fmonitor%2Fgetvar&vals=x%2Cy.
 */
package com.soltevo.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

//
// Named values, sent to and read from the AppApi as CGI-encoded lines.
//

public class Pairs {
  private final Map<String, String> _pairs = new LinkedHashMap<>();

  public void set(String name, String value) {
    _pairs.put(name, value);
  }

  public String get(String name) {
    return _pairs.get(name);
  }

  public String toEncodedString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : _pairs.entrySet()) {
      if (sb.length() > 0) sb.append('&');
      sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  public void addCGIEncodedValues(String line) {
    // The line is split on '&' before decoding, so an encoded '&' inside a value survives. Parts
    // with no '=' or an empty name are dropped; the value runs from the first '=' on.
    for (String pair : line.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        set(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
  }
}
