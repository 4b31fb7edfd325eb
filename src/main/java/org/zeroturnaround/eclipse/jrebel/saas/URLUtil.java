/*
 * Parses a URL string into protocol, host, port, path, query and fragment so the host or port can
 * be replaced, then reassembles them in toString.
 */
package org.zeroturnaround.eclipse.jrebel.saas;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtil {
	private String protocol;
	private String host;
	private String path;
	private String query;
	private String ref;
	private int port;
	
	public URLUtil(String href) throws MalformedURLException {
		URL url = new URL(href);
		protocol = url.getProtocol();
		host = url.getHost();
		// URL.getPort yields -1 when the string names no port.
		port = url.getPort();
		path = url.getPath();
		query = url.getQuery();
		ref = url.getRef();
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append(protocol + "://");
		strb.append(host);
		// A port of -1 or 0 is left out, so parsing a string without a port and printing it adds
		// no ":-1".
		if (port > 0) {
			strb.append(":" + port);
		}
		if (path != null) {
			strb.append(path);
		}
		if (query != null) {
			strb.append("?" + query);
		}
		if (ref != null) {
			strb.append("#" + ref);
		}
		return strb.toString();
	}
}
