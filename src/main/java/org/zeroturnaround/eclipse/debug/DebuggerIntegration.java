/*
 * Hooks JRebel's debugger integration into Eclipse's JDT debugger when start() runs. It registers
 * a listener for attach events and installs the Eclipse configuration. It then uses reflection to
 * swap the JDI Bootstrap's virtual machine manager for a wrapped one. Finally it uses Javassist to
 * copy JavaHotCodeReplaceManager and its nested classes under a new name, edit two of its methods,
 * define the copy in JDT's class loader, stop the stock manager and start the copy. The two
 * patching steps are guarded separately, so a failure in the first is logged and the second still
 * runs.
 */
package org.zeroturnaround.eclipse.debug;

import com.sun.jdi.Mirror;
import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.internal.debug.core.hcr.JavaHotCodeReplaceManager;
import org.eclipse.jdt.internal.debug.core.hcr.MethodSearchVisitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * This class patches {@link JavaHotCodeReplaceManager} and replaces the well-known Hot Code Replace mechanism of JDT.
 * 
 */
public class DebuggerIntegration {

  private static final Log log = Log.getInstance(DebuggerIntegration.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(DebuggerIntegration.class);
  
  /**
   * Resolved once, when the class is initialised, and shared by every getTargetLogName call.
   */
  private static final String debugLogName = lookupDebuggerLogName();

  public static String getTargetLogName() {
    return debugLogName;
  }

  private static String lookupDebuggerLogName() {
    // The preference store is null here, so getLogFileName can only be answered without reaching
    // isIdeDebuggerLoggingEnabled, which reads prefs.
    EclipseDebuggerIntegrationConfiguration conf = new EclipseDebuggerIntegrationConfiguration(null);
    return conf.getLogFileName();
  }

  /**
   * Entry point of that class. It patches the {@link JavaHotCodeReplaceManager}
   */
  @SuppressWarnings("restriction")
  public static void start() {
    IPreferenceStore prefs = RebelPlugin.getDefault().getPreferenceStore();
    // The listener and configuration are put in place before the wrapped manager is installed,
    // which is the point where attach events can start to arrive.
    initDebuggerIntegrationListener();
    Configuration.setInstance(new EclipseDebuggerIntegrationConfiguration(prefs));
    try {
      VirtualMachineManager vmm = org.eclipse.jdi.Bootstrap.virtualMachineManager();
      // The field is static, so the object passed to set is ignored; later calls to
      // Bootstrap.virtualMachineManager() return the wrapper.
      Field f = org.eclipse.jdi.Bootstrap.class.getDeclaredField("fVirtualMachineManager");
      f.setAccessible(true);
      f.set(org.eclipse.jdi.Bootstrap.class, JRWrapper.wrap(vmm));
    } catch (Throwable t) {
      log.error(t);
    }

    try {
      replaceHotCodeReplaceManager();
    } catch (Throwable e) {
      log.error(e);
    }
  }

  @SuppressWarnings("restriction")
  private static void replaceHotCodeReplaceManager() throws Exception {
    // This loader is used both to look up JDT classes and to define the copies, so the copies
    // resolve the same package-private classes as the original.
    ClassLoader cl = JavaHotCodeReplaceManager.class.getClassLoader();

    // With no parent pool, classes come only from JDT's loader and from the JDI class path added
    // next.
    ClassPool cp = new ClassPool(null);
    cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new ClassClassPath(Mirror.class));

    // These imports let the injected source strings use short names such as List, Map, Field,
    // Collections, EventDispatcher and JavaBreakpoint.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.eclipse.jdt.internal.debug.core");
    cp.importPackage("org.eclipse.jdt.internal.debug.core.breakpoints");

    final String origName = JavaHotCodeReplaceManager.class.getName();
    final String newName = replaceHotRelaceClassName(origName);

    // Makes a renamed copy; the pool still holds the original under origName, which the loop below
    // reads for its nested classes.
    final CtClass ctClass = cp.getAndRename(origName, newName);
    instrumentGetAffectedFrameMethod(cp, ctClass);
    instrumentRedefineTypesJdkMethod(cp, ctClass);

    // Inner classes
    Class<?> neighbourClass = MethodSearchVisitor.class;
    for (CtClass inner : cp.get(origName).getNestedClasses()) {
      String origInnerName = inner.getName();
      String newInnerName = replaceHotRelaceClassName(origInnerName);
      // For a nested class Outer$Inner, the outer copy is pointed at the renamed nested copy, and
      // that copy is pointed back at the renamed outer class, so neither refers to the stock
      // classes.
      ctClass.replaceClassName(origInnerName, newInnerName);

      CtClass ctInner = cp.getAndRename(origInnerName, newInnerName);
      ctInner.replaceClassName(origName, newName);
      // Nested copies are defined before the outer copy, in the loader cl and in the package of
      // MethodSearchVisitor.
      cp.toClass(ctInner, neighbourClass, cl, null);
    }

    // make sure our manager is getting instantiated
    JavaHotCodeReplaceManager.getDefault().shutdown();
    Class<?> c = cp.toClass(ctClass, neighbourClass, cl, null);
    Method getDefault = c.getDeclaredMethod("getDefault");
    Method startup = c.getDeclaredMethod("startup");
    // The copy has no compile-time type, so its static getDefault and its startup are reached
    // through reflection; the stock manager is shut down just before, so only the copy keeps
    // running.
    startup.invoke(getDefault.invoke(null));
  }

  private static void instrumentRedefineTypesJdkMethod(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The parameter types must match exactly; if they do not, NotFoundException reaches start and
    // is logged there.
    CtMethod m = ctClass.getDeclaredMethod("redefineTypesJDK", cp.get(new String[] { "org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget",
        "java.util.List", "java.util.List" }));

    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("reinstallBreakpointsIn".equals(methodName)) {
          // The original call runs first. Then, for each handler in the event dispatcher that is a
          // JavaBreakpoint, the handler's key is added to that breakpoint's request list for the
          // target ($0), unless it is already in it.
          m.replace("$proceed($$);"
              + "EventDispatcher eventDispatcher = $0.getEventDispatcher();"
              
              + "Field fEventHandlers = eventDispatcher.getClass().getDeclaredField(\"fEventHandlers\");"
              + "fEventHandlers.setAccessible(true);"
              + "Map eventHandlers = (Map) fEventHandlers.get(eventDispatcher);"
              
              + "Method getRequestsMethod = JavaBreakpoint.class.getDeclaredMethod(\"getRequests\", new Class[]{org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget.class});"
              + "getRequestsMethod.setAccessible(true);"
              + "for (java.util.Iterator iter = eventHandlers.entrySet().iterator(); iter.hasNext(); ) {"
              + "  java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();"
              + "  if (entry.getValue() instanceof JavaBreakpoint) {"
              + "    List requests = getRequestsMethod.invoke(entry.getValue(), new Object[]{$0});"
              + "    if (!requests.contains(entry.getKey())) {"
              + "      requests.add(entry.getKey());" + "    }" + "  }" + "}");
        }
      }

    });
  }

  private static void instrumentGetAffectedFrameMethod(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("getAffectedFrame", cp.get(new String[] { "org.eclipse.jdt.internal.debug.core.model.JDIThread", "java.util.List" }));
    // A local declared on the method itself, so that the code inserted at entry and the edited get
    // calls share it.
    m.addLocalVariable("shouldReverseFrames", CtClass.booleanType);

    // Set once at entry from the class name of the thread's virtual machine.
    m.insertBefore("shouldReverseFrames = " +
        "$1.getUnderlyingThread().virtualMachine().getClass().getName().contains(\"$$\");");

    // Patch the list of stack frames as they might come in reverse order
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("computeStackFrames".equals(methodName)) {
          // Copying the frames into a new ArrayList lets them be reversed without changing the
          // list returned by computeStackFrames.
          m.replace("$_ = new ArrayList($proceed($$));");
        } else if ("get".equals(methodName)) {
          // Only a get(0) on frames with the flag set reverses the list, and every get clears the
          // flag, so each call reverses at most once; for frames [a, b, c], get(0) then returns c.
          m.replace("if ($1 == 0 && $0 == frames && shouldReverseFrames) {" +
              "  Collections.reverse($0);" +
              "}" +
              "shouldReverseFrames = false;" +
              "$_ = $proceed($$);");
        }
      }
    });
  }
  
  /**
   * A plain substring replace, so a nested name keeps its $ suffix.
   */
  private static String replaceHotRelaceClassName(String origName) {
    return origName.replace("JavaHotCodeReplaceManager", "RebelHotCodeReplaceManager");
  } 

  private static void initDebuggerIntegrationListener() {
    StaticNotifier.addListener(new StaticNotifier.Listener() {

      final Log dlLog = Log.getInstance(StaticNotifier.Listener.class);

      public void onDebuggerIntegrationEvent(StaticNotifier.Event e, Object... params) {
        switch (e) {
          case CANT_ATTACH:
            if (JRebel.isConfigured()) {
              // An exception is taken only when there are exactly two params and the second is a
              // Throwable; with {x, ioEx} it is logged, while with {x} only the console message
              // follows.
              Throwable ex = (params == null || params.length != 2) ?
                  null :
                  (params[1] instanceof Throwable) ?
                      (Throwable) params[1] :
                      null;
              if (ex != null) {
                dlLog.error("Detected exception during Debugger Integration attachment", ex);
                RebelLog.eclipseError(
                    "JRebel Debugger Integration error. The Integration has been turned off! Restart the debug session!",
                    ex);
              }

              consoleLog.error(
                  "An error occurred while attaching the JRebel debugger integration. Debugger might not work properly. Send us your logs via Help > JRebel > Submit a Support Ticket."
              );
              ConsoleLog.open();
            } else {
              dlLog.warn("JRebel is not configured");
            }
            break;
          case ATTACHED:
            dlLog.info(
                new StringBuilder("Debugger Integration has been attached to the debug vm, jrebel enabled=")
                    .append(JRebel.isConfigured())
                    .append(".")
                    .toString()
            );
            // Warns unless there is exactly one param and it is a JRVirtualMachine.
            if (!((params.length == 1) && (params[0] instanceof JRVirtualMachine)))
              dlLog.warn("JRVirtualMachine is not detected [" + (params.length > 0 ? params[0] : "") + ']');
            break;
        }
      }
    });
  }
}
