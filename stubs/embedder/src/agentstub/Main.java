// Stand-in for the agent jar that the embedder bundle ships as jrebel/jrebel.jar (the real agent can't be had).
// The plug-in runs it as `java [-D...] -jar jrebel.jar <args>` (JRebelCoreInterface) and adds it to launched
// applications as -javaagent. It holds no licence and grants none: it answers every command as an unlicensed
// agent would, and its premain changes nothing in the application.
package agentstub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class Main {

  private static final String NO_LICENSE = "No valid license found.";

  public static void premain(String args, Instrumentation inst) {
    System.err.println("[agent stand-in] loaded: no license, no classes are reloaded.");
  }

  public static void main(String[] args) throws IOException {
    String cmd = args.length > 0 ? args[0] : "";
    switch (cmd) {
      case "": // writes the (empty) bootstrap jar into the metadata folder
        File dir = new File(System.getProperty("rebel.metadata.path", System.getProperty("user.home") + "/.jrebel"));
        dir.mkdirs();
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        new JarOutputStream(new FileOutputStream(new File(dir, "jrebel-bootstrap.jar")), mf).close();
        System.out.println("Bootstrap jar written to " + dir);
        break;
      case "-license": // optional args: <error file> <expiration file>
        if (args.length > 1) Files.write(new File(args[1]).toPath(), NO_LICENSE.getBytes());
        System.out.println(NO_LICENSE);
        break;
      case "-validate-license":
        System.out.println("ERROR: " + NO_LICENSE);
        break;
      case "-statistics":
        System.out.println("No statistics: " + NO_LICENSE);
        break;
      case "-go-offline":
      case "-go-online":
        System.out.println("Not changed: " + NO_LICENSE);
        break;
      default:
        System.err.println("Unknown command: " + cmd);
        System.exit(2);
    }
  }
}
