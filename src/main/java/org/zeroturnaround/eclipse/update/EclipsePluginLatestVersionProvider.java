/*
 * Looks up the newest published version of the plugin's feature through the Eclipse p2
 * provisioning agent. It takes the metadata repository manager, picks the first known repository
 * whose host and path match a fixed pattern, refreshes it and queries it for one fixed
 * feature-group id. A version is reported only when every requirement of that unit matches
 * something the manager can find. The first lookup's result is kept in an atomic reference. Every
 * failure or missing piece is stored as an empty string, which the public getter turns into null.
 */
package org.zeroturnaround.eclipse.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.ExpressionMatchQuery;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;

public class EclipsePluginLatestVersionProvider implements PluginLatestVersionProvider {

  private static final Log log = Log.getInstance(EclipsePluginLatestVersionProvider.class);

  /**
   * Null means no lookup has run yet, and an empty string means the lookup failed or found
   * nothing.
   */
  private final AtomicReference<String> version = new AtomicReference<String>(null);

  @Nullable
  public String getLatestVersion() {
    // A failed lookup stores "" rather than null, so it is not retried on later calls.
    if (version.get() == null) {
      version.set(getLatestVersionOnline());
    }

    // The empty string from any failure path becomes null here.
    return StringUtils.trimToNull(version.get());
  }

  @NotNull
  private String getLatestVersionOnline() {
    try {
      return getLatestVersionInternal();
    }
    catch (Exception e) {
      log.warn("Loading latest version failed: {}", e);
      return "";
    }
  }

  private String getLatestVersionInternal() {
    IMetadataRepositoryManager repoManger = getRepoManager();
    if (repoManger == null) {
      log.info("Repo manager not enabled");
      return "";
    }

    URI ztRepo = findZtRepo(getKnownRepos(repoManger));
    if (ztRepo == null) {
      log.info("Vendor eclipse release repo not enabled");
      return "";
    }

    IMetadataRepository repo = refreshRepository(repoManger, ztRepo);
    List<IInstallableUnit> result = getMainFeature(repo);
    if (result.isEmpty()) {
      log.warn("No feature found in repository: {}", repo);
      return "";
    }

    // Only the first element is used, and the list's order comes from the set the query returned.
    IInstallableUnit unit = result.get(0);
    if (!hasRequirements(repoManger, unit)) {
      return "";
    }

    String version = unit.getVersion().toString();
    return PlatformInfo.normalizeVersion(version);
  }

  private boolean hasRequirements(IMetadataRepositoryManager repoManger, IInstallableUnit unit) {
    // The check stops at the first requirement with no match, and a unit with no requirements
    // passes.
    for (IRequirement r : unit.getRequirements()) {
      IQuery query = new ExpressionMatchQuery(IInstallableUnit.class, r.getMatches(), new Object[0]);
      // The requirement is queried against the manager as a whole, so any known repository can
      // satisfy it, not just the refreshed one.
      IQueryResult rMatches = repoManger.query(query, new NullProgressMonitor());
      if (rMatches.isEmpty()) {
        log.warn("No matches for dependency: {}", r);
        return false;
      }
    }
    return true;
  }

  private List<IInstallableUnit> getMainFeature(IMetadataRepository repo) {
    // Matches only units whose id equals the feature-group id passed as parameter $0.
    IQuery query = new ExpressionMatchQuery(IInstallableUnit.class, "id == $0", new Object[] { "org.zeroturnaround.eclipse.feature.feature.group" });
    IQueryResult result = repo.query(query, new NullProgressMonitor());
    return new ArrayList<IInstallableUnit>(result.toSet());
  }

  private IMetadataRepository refreshRepository(IMetadataRepositoryManager repoManger, URI uri) {
    try {
      // The repository's metadata is reloaded from the URI, and p2's checked exceptions and
      // cancellation are rethrown unchecked.
      return repoManger.refreshRepository(uri, new NullProgressMonitor());
    }
    catch (ProvisionException e) {
      throw new IllegalStateException(e);
    }
    catch (OperationCanceledException e) {
      throw new IllegalStateException(e);
    }
  }

  private URI findZtRepo(Collection<URI> repos) {
    for (URI u : repos) {
      String path = u.getPath();
      // With the slash added, a path of "/update-site" also matches the prefix, while
      // "/update-site-old" becomes "/update-site-old/" and does not.
      path = StringUtils.appendIfMissing(path, "/");
      if ("update.vendor.example".equals(u.getHost())
          && path.startsWith("/update-site/")) {
        return u;
      }
    }
    return null;
  }

  private Collection<URI> getKnownRepos(IMetadataRepositoryManager repoManger) {
    URI[] knownRepositories = repoManger.getKnownRepositories(0);
    log.info("Enabled repos: {}", Arrays.toString(knownRepositories));
    // Duplicate URIs are dropped while the manager's order is kept, so findZtRepo returns the
    // first match in that order.
    return new LinkedHashSet<URI>(Arrays.asList(knownRepositories));
  }

  private IMetadataRepositoryManager getRepoManager() {
    BundleContext bundleContext = RebelPlugin.getDefault().getBundle().getBundleContext();
    ServiceReference srpa = bundleContext.getServiceReference(IProvisioningAgent.class.getName());
    // With no provisioning agent registered, the caller logs that the repo manager is not enabled
    // and returns "".
    if (srpa == null) {
      return null;
    }
    IProvisioningAgent pa = (IProvisioningAgent) bundleContext.getService(srpa);
    return (IMetadataRepositoryManager) pa.getService(IMetadataRepositoryManager.SERVICE_NAME);
  }

}
