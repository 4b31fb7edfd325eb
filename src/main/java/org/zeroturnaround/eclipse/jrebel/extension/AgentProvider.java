/*
 * Base for agent providers that the Eclipse extension registry creates. setInitializationData
 * resolves the agent jar as the contributing bundle's file, plus the extension's location
 * attribute, plus the jar name from the subclass. create() then hands back the subclass's getAgent
 * result. setInitializationData must run before resolvedLocation is read.
 */
package org.zeroturnaround.eclipse.jrebel.extension;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class AgentProvider implements IExecutableExtension, IExecutableExtensionFactory, IAgentProvider {

  private static final Log log = Log.getInstance(AgentProvider.class);

  /**
   * Null before setInitializationData runs, and it stays null when the bundle or its file cannot
   * be found.
   */
  protected File resolvedLocation;

  public AgentProvider() {}

  public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
      throws CoreException {
    String bundleName = config.getDeclaringExtension().getContributor().getName();
    String location = config.getAttribute("location");
    resolvedLocation = resolveLocation(bundleName, location);
  }

  protected abstract String getAgentJarName();

  /**
   * Takes the first bundle PackageAdmin returns for the symbolic name. For example, bundle dir
   * plugins/b with location lib and jar name a.jar gives plugins/b/lib/a.jar.
   */
  @SuppressWarnings("deprecation")
  private File resolveLocation(String bundleName, String location) {
    BundleContext context = RebelPlugin.getDefault().getBundle().getBundleContext();
    ServiceReference packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());
    PackageAdmin packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
    Bundle[] bundles = packageAdmin.getBundles(bundleName, null);
    // The service is released as soon as the bundle array is in hand.
    context.ungetService(packageAdminRef);
    if (bundles != null && bundles.length > 0) {
      try {
        File path = FileLocator.getBundleFile(bundles[0]);
        return path != null ? new File(new File(path, location), getAgentJarName()) : null;
      } catch (IOException e) {
        log.error("Error locating Embedded Agent", e);
        return null;
      }
    }
    log.error("Error locating Embedded Agent: bundle 'org.zeroturnaround.eclipse.embedder' not found.");
    return null;
  }

  public Object create() throws CoreException {
    return getAgent();
  }

}
