/*
 * Builds a new Apache HttpClient for every request and closes it when the call returns, so no
 * connection or state is kept between calls. get and delete put the parameters into the query
 * string through Request.urlWithParams, while post sends them as a URL-encoded form body. All
 * three go through execute. It applies the Request timeout, asks the provider for a proxy for the
 * request URL, and returns the status code with the body decoded as UTF-8.
 */
package org.zeroturnaround.http;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests through the proxy the provider names for each target (directly when it names
 * none). A refused connection throws HttpHostConnectException.
 */
public class Http {

  /**
   * May be null; no proxy is then looked up, but the builder still reads the JVM's standard proxy
   * system properties.
   */
  private final ProxyProvider proxyProvider;

  public Http(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  public Response get(Request req) throws IOException {
    return execute(new HttpGet(URI.create(req.urlWithParams().toExternalForm())), req);
  }

  public Response delete(Request req) throws IOException {
    return execute(new HttpDelete(URI.create(req.urlWithParams().toExternalForm())), req);
  }

  public Response post(Request req) throws IOException {
    // Uses the bare url rather than urlWithParams, so the parameters go only in the body.
    HttpPost post = new HttpPost(URI.create(req.url));
    List<NameValuePair> form = new ArrayList<NameValuePair>();
    for (Map.Entry<String, String> param : req.params.entrySet()) {
      // Null values are skipped, the same way urlWithParams skips them.
      if (param.getValue() != null) {
        form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
      }
    }
    post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
    return execute(post, req);
  }

  private Response execute(HttpRequestBase method, Request req) throws IOException {
    // One value bounds the connect, the socket read and the wait for a pooled connection; 0 means
    // no limit.
    RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(req.timeout).setSocketTimeout(req.timeout)
        .setConnectionRequestTimeout(req.timeout);
    HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
    // new URL can throw MalformedURLException, which is an IOException, before any connection is
    // tried.
    ProxySettings proxy = proxyProvider == null ? null : proxyProvider.getProxySettings(new URL(req.url));
    if (proxy != null) {
      config.setProxy(new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getSchema()));
      // Credentials are set only when a username is known, and they are scoped to the proxy's host
      // and port.
      if (proxy.getUsername() != null) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
            new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
        builder.setDefaultCredentialsProvider(credentials);
      }
    }
    method.setConfig(config.build());
    // The response is closed before the client, so the body has to be read inside this block.
    try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(method)) {
      // A response with no entity, such as a 204, gives a null body.
      String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      return new Response(response.getStatusLine().getStatusCode(), body);
    }
  }
}
