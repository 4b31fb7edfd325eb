/*
 * Debug-launches a one-class program with a line breakpoint and checks that it still suspends
 * there while the plug-in's debugger integration is active. A debug event listener hands the first
 * breakpoint-suspended thread to the test thread through a one-slot queue; the test then checks
 * the stop line and the type of the target's VM.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.junit.jupiter.api.Test;

import com.talnolio.jdi.JRVirtualMachine;

/** With the debugger integration started by the plug-in, a debug launch still stops at a line breakpoint. */
class DebuggerIntegrationTest {

  @Test
  void debugLaunchStopsAtALineBreakpoint() throws Exception {
    IProject project = JavaProjects.create("debug", "Main", "public class Main {\n"
        + "  public static void main(String[] a) {\n"
        + "    int x = a.length;\n"
        + "    System.out.println(x);\n"
        + "  }\n"
        + "}\n").getProject();
    JDIDebugModel.createLineBreakpoint(project.getFile("src/Main.java"), "Main", 4, -1, -1, 0, true, null);
    // One slot is enough: offer drops later stops instead of blocking the debug event thread.
    BlockingQueue<IJavaThread> suspended = new ArrayBlockingQueue<>(1);
    IDebugEventSetListener listener = events -> {
      for (DebugEvent event : events) {
        if (event.getKind() == DebugEvent.SUSPEND && event.getDetail() == DebugEvent.BREAKPOINT) {
          suspended.offer((IJavaThread) event.getSource());
        }
      }
    };
    // Registered before launching, so a stop that comes early is not missed.
    DebugPlugin.getDefault().addDebugEventListener(listener);
    ILaunch launch = LaunchWithAgentTest.newConfig(project).doSave().launch(ILaunchManager.DEBUG_MODE, null);
    try {
      // Returns null after 30 s without a stop, which the next assertion reports.
      IJavaThread thread = suspended.poll(30, TimeUnit.SECONDS);
      assertNotNull(thread, "no stop at the breakpoint");
      assertEquals(4, thread.getTopStackFrame().getLineNumber());
      // The debug target's VM must be a JRVirtualMachine, so the stop happened with the
      // integration in place.
      assertInstanceOf(JRVirtualMachine.class, ((JDIDebugTarget) launch.getDebugTarget()).getVM());
    } finally {
      DebugPlugin.getDefault().removeDebugEventListener(listener);
      launch.terminate();
      // Every breakpoint in the manager is removed, not only the one made here.
      DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
          DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
      project.delete(true, null);
    }
  }
}
