/*
 * Declares labeling of deployment URLs, adding one per client id, and returning current data as a
 * string table.
 */
package org.zeroturnaround.eclipse.nature;

public interface IRemoteDeploymentURLsManager
{
  public abstract String getLabel(String deploymentURL);

  public abstract String[][] getCurrentData();

  public abstract void addDeploymentURL(String clientId, String deploymentUrl);
}
