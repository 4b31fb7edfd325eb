package org.zeroturnaround.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request to url with parameters in the order added; a parameter with a null value is not
 * sent. Http sends the parameters of a POST as a form body, of other methods in the query.
 */
public class Request {

  final String url;
  final Map<String, String> params = new LinkedHashMap<String, String>();
  /** Connect and read timeout in milliseconds; 0 means none. */
  int timeout;

  public Request(String url) {
    this.url = url;
  }

  public void setTimeout(int timeoutMs) {
    this.timeout = timeoutMs;
  }

  public void param(String name, String value) {
    params.put(name, value);
  }

  public URL urlWithParams() throws MalformedURLException, UnsupportedEncodingException {
    StringBuilder result = new StringBuilder(url);
    char sep = url.indexOf('?') < 0 ? '?' : '&';
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (param.getValue() != null) {
        result.append(sep).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        sep = '&';
      }
    }
    return new URL(result.toString());
  }
}
