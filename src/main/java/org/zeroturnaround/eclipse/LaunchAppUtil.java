package org.zeroturnaround.eclipse;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.JVMHelper;

/**
 * Runs JRebel helper jars from the bin directory next to jrebel.jar in a separate java process,
 * and reports problems in a JRebel message dialog.
 */
public class LaunchAppUtil {

	/**
	 * Launch Agent Settings from JRebel location set in global preferences
	 */
	public static void launchAgentSettings() {
		JRebel rebel = JRebel.getDefault();
		launchAgentSettings(rebel.getJarPath(), rebel.isEmbedded());
	}

	/**
	 * Launch Agent Settings using given JRebel location and embeddedness
	 */
	public static void launchAgentSettings(String rebelJarpath, boolean embedded) {
		// Only embedded installs get the metadata path system property; otherwise no VM arg is
		// added.
		String vmArgs = embedded ? "-Drebel.metadata.path=" + JRebel.getDefault().getMetadataDir() : "";
		launch(vmArgs, rebelJarpath, "agent settings", "jrebel-config.jar", "agent");
	}

	/**
	 * Launch Configuration Wizard from JRebel location set in global preferences
	 */
	public static void launchConfigWizard() {
		JRebel rebel = JRebel.getDefault();
		launchConfigWizard(rebel.getJarPath(), rebel.isEmbedded());
	}

	/**
	 * Launch Configuration Wizard from JRebel location set in global preferences
	 * with the -activate flag
	 */
	public static void launchConfigWizardWithActivation() {
		JRebel rebel = JRebel.getDefault();
		boolean embedded = rebel.isEmbedded();
		String rebelJarpath = rebel.getJarPath();
		String vmArgs = (embedded ? "-Drebel.metadata.path=" + JRebel.getDefault().getMetadataDir() : "");
		// Embedded installs pick config-myeclipse when the MyEclipse integration bundle is present
		// and config-eclipse otherwise; a standalone install always gets config.
		String wizardMode = embedded ? (isMyEclipsePluginInstalled() ? "config-myeclipse" : "config-eclipse") : "config";
		launch(vmArgs, rebelJarpath, "configuration wizard", "jrebel-config.jar", wizardMode, "-activate");
	}

	/**
	 * Launch Configuration Wizard using given JRebel location and embeddedness
	 */
	public static void launchConfigWizard(String rebelJarpath, boolean embedded) {
		String vmArgs = (embedded ? "-Drebel.metadata.path=" + JRebel.getDefault().getMetadataDir() : "");
		String wizardMode = embedded ? (isMyEclipsePluginInstalled() ? "config-myeclipse" : "config-eclipse") : "config";
		launch(vmArgs, rebelJarpath, "configuration wizard", "jrebel-config.jar", wizardMode);
	}

	/**
	 * Launch application using given JRebel location
	 * 
	 * @param vmArgs A VM arg to pass to <code>java</code> process.
	 *               If empty, no args will be passed.
	 * @param rebelJarpath A path to jrebel.jar file from JRebel.
	 *                    The application is looked up from the
	 *                    <code>bin</code> directory next to it.
	 * @param appName A friendly name for the application to be displayed 
	 *                in error messages. e.g. <code>configuration wizard</code>
	 * @param appFileName the name of the application to be executed.
	 *                 e.g. <code>jrebel-config.jar</code>
	 */
	private static void launch(String vmArgs, String rebelJarpath, String appName, String appFileName, String... args) {
		// A null or empty location only shows the preferences hint and launches nothing.
		if (rebelJarpath == null || "".equals(rebelJarpath)) {
			alert("You need to set JRebel location first. This can be done in Window -> Preferences -> JRebel");
			return;
		}

		File rebelJarFile = new File(rebelJarpath);
		// For example, /opt/jrebel/jrebel.jar resolves to /opt/jrebel/bin/jrebel-config.jar.
		File rebelAppJarFile = new File(new File(rebelJarFile.getParent(), "bin"), appFileName);
		if (!rebelAppJarFile.exists()) {
			alert("Could not find JRebel " + appName + " from " + rebelAppJarFile.getAbsolutePath());
			return;
		}

		try {
			// The fixed entries are the java path, -jar and the jar path, plus one slot when
			// vmArgs is set. Empty vmArgs with args {"config"} gives 4 entries: java, -jar, jar
			// path, config.
			int baseArgLength = "".equals(vmArgs) ? 3 : 4;
			String[] commandLine = new String[baseArgLength + args.length];
			int j = 0;
			commandLine[j++] = JVMHelper.getPathToDefaultJava();
			// The VM arg must come before -jar, or java would pass it to the application instead
			// of the JVM.
			if (!"".equals(vmArgs)) {
				commandLine[j++] = vmArgs;
			}
			commandLine[j++] = "-jar";
			commandLine[j++] = rebelAppJarFile.getAbsolutePath();
			for (int i = 0; i < args.length; i++) {
				// After the fixed entries j equals baseArgLength, so the extra args follow them in
				// order.
				commandLine[baseArgLength + i] = args[i];
			}
			SafeExec.exec(appName, commandLine);
		} catch (java.io.IOException e) {
			RebelPlugin.log(e);
			alert("Failed to launch " + appName + ", see eclipse log for details");
		}
	}

	private static void alert(String text) {
		MessageDialog.openInformation(getActiveWorkbenchShell(), "JRebel", text);
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow workbenchWindow = getActiveWorkbenchWindow();
		if (workbenchWindow != null) {
			return workbenchWindow.getShell();
		}
		// With no active workbench window, fall back to the display's active shell.
		return getStandardDisplay().getActiveShell();
	}

	private static IWorkbenchWindow getActiveWorkbenchWindow() {
		return RebelPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	private static Display getStandardDisplay() {
		Display display;
		display = Display.getCurrent();
		// getCurrent is null off the UI thread, so use the default display.
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

	/**
	 * True only when at least one bundle with this symbolic name is installed; a null or empty
	 * result means false.
	 */
	public static boolean isMyEclipsePluginInstalled() {
		BundleContext bundleContext = RebelPlugin.getDefault().getBundle().getBundleContext();
		ServiceReference ref = bundleContext.getServiceReference(PackageAdmin.class.getName());
		PackageAdmin admin = (PackageAdmin) bundleContext.getService(ref);

		// Check whether the MyEclipse integration bundle is installed.
		Bundle[] bundles;
		try {
			bundles = admin.getBundles("org.zeroturnaround.myeclipse", null);
		} finally {
			bundleContext.ungetService(ref);
		}
		if (bundles != null && bundles.length > 0) {
			return true;
		} else {
			return false;
		}
	}
}
