/*
 * Declares getters and setters for a project's remote URL array and its delete-files-on-sync flag.
 */
package org.zeroturnaround.eclipse.nature;

import java.net.URL;

public interface IRemotingProject
{
  public abstract URL[] getRemoteUrls();
  
  void setRemoteUrls(URL[] newUrls);

  public abstract boolean getDeleteFilesOnSync();
  
  void setDeleteFilesOnSync(boolean deleteFilesOnSync);
}
