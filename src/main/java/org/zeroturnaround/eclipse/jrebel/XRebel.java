/*
 * Eclipse-side XRebel agent built on the client XRebel class for a given jar, with the default
 * instance taken from Agents.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.eclipse.jrebel.extension.Agents;

public class XRebel extends org.zeroturnaround.jrebel.client.XRebel implements RebelAgent {

	protected XRebel(File xrebelJar) throws IOException {
		super(xrebelJar);
	}
	
	public static XRebel getDefault() {
		return Agents.getFirstXRebelAgent();
	}
		
	public boolean isEnabledIn(IArgStore argStore) {
		// True when the store holds a -javaagent option with ':' as separator whose value matches
		// .*xrebel\.jar, for example -javaagent:/opt/xrebel.jar.
		ArgTriple<String> arg = 
			Arg
				.tripleWithPath("-javaagent", ":", new File("."))
				.withValuesMatching(".*xrebel\\.jar");
		return argStore.contains(arg);
	}

}
