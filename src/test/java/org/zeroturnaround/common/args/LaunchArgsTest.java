/*
 * Tests the VM argument toolkit used to add the JRebel agent to a launch configuration and remove
 * it again. ArgsParser splits and unquotes argument strings; Arg factories and ArgRegex describe
 * arguments that match tokens; ArgFormatter controls quoting; ArgChanges gathers removals and
 * additions that StringArgStore.preview applies to an argument string. LaunchingArgs then builds
 * the install and undo change sets from a JRebel agent, a Java version and the rebel project
 * paths.
 */
package org.zeroturnaround.common.args;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.args.parser.ArgsParser;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.testsupport.TempHomeTest;

/** The VM arguments that "launch with the agent" adds to and removes from a launch configuration. */
class LaunchArgsTest extends TempHomeTest {

  @Test
  void parserKeepsQuotedPartsAndVariablesTogether() {
    // Splits on spaces, tabs and newlines, but keeps quoted parts with escaped quotes and ${...}
    // variables whole, even when they contain spaces.
    assertEquals(Arrays.asList("-Xmx1g", "-javaagent:\"/a b/x.jar\"", "-Dp=\"v \\\"q\\\"\"", "${var a}", "x"),
        ArgsParser.parse("  -Xmx1g -javaagent:\"/a b/x.jar\"\t-Dp=\"v \\\"q\\\"\" ${var a}\nx "));
    assertEquals("v \"q\"", ArgsParser.unquote("\"v \\\"q\\\"\""));
    assertEquals("plain", ArgsParser.unquote("plain"));
    // A lone quote is not a quoted string, so it is returned unchanged.
    assertEquals("\"", ArgsParser.unquote("\""));
  }

  @Test
  void argumentsMatchTheirTokens() {
    // The regex is checked against the unquoted value, so a quoted path containing a space still
    // matches.
    ArgTriple<String> agent = Arg.tripleWithPath("-javaagent", ":", new File("/ide/jrebel.jar"))
        .withValuesMatching(".*" + java.util.regex.Pattern.quote("jrebel.jar"));
    assertTrue(agent.matches("-javaagent:\"/other dir/jrebel.jar\""));
    assertTrue(agent.matches("-javaagent:/x/jrebel.jar"));
    assertFalse(agent.matches("-javaagent:/x/xrebel.jar"));
    assertFalse(agent.matches("-agentpath:/x/jrebel.jar"));

    ArgTriple<String> prop = Arg.property("foo", "1");
    // A property matches on its name whatever the value is, but the name must match in full and
    // must have a value.
    assertTrue(prop.matches("-Dfoo=2"));
    assertFalse(prop.matches("-Dfoobar=1"));
    assertFalse(prop.matches("-Dfoo"));

    assertTrue(Arg.simple("-noverify").matches("-noverify"));
    assertFalse(Arg.simple("-noverify").matches("-noverify2"));
    assertTrue(new ArgRegex("-Xmx\\d+[mg]").matches("-Xmx512m"));
    // The regex has to match the whole token, so the trailing unit letter makes it fail.
    assertFalse(new ArgRegex("-Xmx\\d+").matches("-Xmx512m"));

    // Several paths: each quoted on its own, unquoted again for matching.
    ArgTriple<String[]> paths = Arg.tripleWithPaths("-Dp", "=", new File("/x y/a"), new File("/b"));
    String sep = File.pathSeparator;
    // Each path is quoted on its own and then joined with the platform path separator.
    assertEquals("-Dp=\"/x y/a\"" + sep + "\"/b\"", paths.asString(ArgFormatter.QUOTED));
    assertTrue(paths.withValuesMatching("\\Q/x y/a" + sep + "/b\\E").matches(paths.asString(ArgFormatter.QUOTED)));
    // With the ID formatter nothing is quoted, and the agent's option paths follow an equals sign.
    assertEquals("-javaagent:/a/agent.jar=/x" + sep + "/y",
        Arg.agentWithPaths("-javaagent", ":", new File("/a/agent.jar"), new File("/x"), new File("/y")).asString(ArgFormatter.ID));
  }

  @Test
  void formattersQuoteValuesWithSpacesAndEveryPath() {
    assertEquals("\"a \\\"b\"", ArgFormatter.QUOTED.formatValue("a \"b"));
    assertEquals("ab", ArgFormatter.QUOTED.formatValue("ab"));
    // Trailing backslashes are stripped before quoting, and the path is quoted even though it
    // contains no space.
    assertEquals("\"C:\\Program Files\"", ArgFormatter.QUOTED.formatPath("C:\\Program Files\\\\"));
    assertEquals("\"/opt/a\"", ArgFormatter.QUOTED.formatPath("/opt/a"));
    assertEquals("/opt/a b", ArgFormatter.ID.formatPath("/opt/a b"));
    // Not on Windows: no short names, nothing changes.
    assertEquals("/opt/a b", ArgFormatter.SHORT_FILE_NAMES.formatPath("/opt/a b"));
  }

  @Test
  void storePreviewRemovesFirstThenAddsInFront() {
    ArgChanges changes = new ArgChanges()
        .remove(Arg.tripleWithPath("-javaagent", ":", new File("/x/jrebel.jar")).withValuesMatching(".*jrebel\\.jar"))
        .remove(Arg.simple("-noverify"))
        .add(Arg.tripleWithPath("-javaagent", ":", new File("/new dir/jrebel.jar")))
        .add(Arg.property("foo", "2"));
    String original = "-Xmx1g -noverify -javaagent:\"/old dir/jrebel.jar\" -Dfoo=1";

    // Removals run first: old agent, -noverify and, because property support is on, -Dfoo=1; the
    // additions then go in front in the order they were added.
    assertEquals("-javaagent:\"/new dir/jrebel.jar\" -Dfoo=2 -Xmx1g",
        new StringArgStore(original, ArgFormatter.QUOTED, true).preview(changes));
    // Without property support the old -Dfoo stays.
    assertEquals("-javaagent:\"/new dir/jrebel.jar\" -Dfoo=2 -Xmx1g -Dfoo=1",
        new StringArgStore(original, ArgFormatter.QUOTED, false).preview(changes));

    // Nothing to change: the very same string comes back, spacing included.
    String same = "-Xmx1g  -noverify -Dfoo=2";
    ArgChanges present = new ArgChanges().add(Arg.simple("-noverify")).add(Arg.property("foo", "2"));
    assertSame(same, new StringArgStore(same, ArgFormatter.QUOTED, true).preview(present));
    // When nothing changes, preview returns the identical string object, so extra spacing
    // survives.
    assertSame(same, new StringArgStore(same, ArgFormatter.QUOTED, true).preview(new ArgChanges().remove(Arg.simple("-ea"))));

    StringArgStore store = new StringArgStore(original, ArgFormatter.QUOTED, true);
    // Without a value pattern the agent matches whatever path the token carries.
    assertEquals("[-javaagent:\"/old dir/jrebel.jar\"]",
        store.findAll(Arg.tripleWithPath("-javaagent", ":", new File("/a/jrebel.jar"))).toString());
    assertFalse(store.contains(Arg.simple("-ea")));
  }

  /**
   * Only the specification version is supplied; the other members return null or do nothing.
   */
  private static JavaVM vm(String spec) {
    return new JavaVM() {
      public String pathToJavaExe() { return null; }
      public File getJavaHome() { return null; }
      public Map<String, String> getVersionProperties() { return Collections.singletonMap("java.specification.version", spec); }
      public void cacheJvmProperties() { }
    };
  }

  @Test
  void launchingArgsInstallAndUndo() throws Exception {
    // home comes from TempHomeTest; the space in the folder name forces quoting.
    File jar = home.resolve("agent dir/jrebel.jar").toFile();
    JRebel embedded = new JRebel(jar) {
      @Override
      public boolean isEmbedded() {
        return true;
      }
    };
    LaunchingArgs args = new LaunchingArgs(() -> embedded, () -> Collections.singletonMap("app", new File("/w/app")));

    String installed = new StringArgStore("-Xmx1g", ArgFormatter.QUOTED, true)
        .preview(args.getInstallationArgs(vm("1.8"), ProgressMonitor.NONE).merge(args.getRebelProjectPathArgs()));
    String metadata = new File(home.toFile(), ".jrebel/metadata").getAbsolutePath();
    // Expected order: agent, metadata path, -noverify for 1.8, project path property, then the
    // original -Xmx1g.
    assertEquals("-javaagent:\"" + jar.getAbsolutePath() + "\" -Drebel.metadata.path=\"" + metadata
        + "\" -noverify -Drebel.project.app.path=\"/w/app\" -Xmx1g", installed);
    assertFalse(args.getInstallationArgs(vm("17"), ProgressMonitor.NONE).all().toString().contains("-noverify"));
    // -noverify is added for 1.8 and 11 but not for 17.
    assertTrue(args.getInstallationArgs(vm("11.0.2"), ProgressMonitor.NONE).all().toString().contains("-noverify"));

    // Undo by an agent that lies elsewhere strips what the install added.
    JRebel other = new JRebel(new File("/elsewhere/jrebel.jar")) { };
    String undone = new StringArgStore(installed, ArgFormatter.QUOTED, true)
        .preview(new LaunchingArgs(() -> other).getUndoInstallationArgs());
    // Undo strips the agent, metadata and -noverify even though they point at another jar, while
    // the project path and user arguments stay.
    assertEquals("-Drebel.project.app.path=\"/w/app\" -Xmx1g", undone);
  }
}
