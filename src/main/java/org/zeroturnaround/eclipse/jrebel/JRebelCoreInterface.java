/*
 * Builds and runs a blocking java -jar command line for the JRebel jar through SafeExec.execute,
 * with JRebel logging turned off and JVM and program arguments supplied by the caller.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.IOException;

import org.zeroturnaround.eclipse.SafeExec;

public class JRebelCoreInterface {

  private final String javaPath;
  private final String jrebelJar;
  
  public JRebelCoreInterface(String javaPath, String jrebelJar) {
    this.javaPath = javaPath;
    this.jrebelJar = jrebelJar;
  }

  public SafeExec.ExecResult executeCoreCommand(String[] vmArgs, String... programArgs) throws IOException {
    String[] args = prepareArguments(vmArgs, programArgs);
    return SafeExec.execute(args);
  }

  private String[] prepareArguments(String[] vmArgs, String... programArgs) {
    // Fixed layout: java, -Drebel.log=false, vmArgs, -jar, jar, programArgs. vmArgs ["-Da"] and
    // programArgs ["-x"] give six slots, with programArgsIndex 5. vmArgs must not be null.
    String[] args = new String[2 + vmArgs.length + 2 + programArgs.length];
    int vmArgsIndex = 2;
    int programArgsIndex = vmArgsIndex + vmArgs.length + 2;
    args[0] = javaPath;
    args[1] = "-Drebel.log=false";
    System.arraycopy(vmArgs, 0, args, vmArgsIndex, vmArgs.length);
    args[programArgsIndex - 2] = "-jar";
    args[programArgsIndex - 1] = jrebelJar;
    System.arraycopy(programArgs, 0, args, programArgsIndex, programArgs.length);
    return args;
  }

}
