package org.zeroturnaround.http;

/**
 * The status code and body text of an HTTP response; body is null when the response has none.
 */
public class Response {

  public final int statusCode;
  public final String body;

  public Response(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }
}
