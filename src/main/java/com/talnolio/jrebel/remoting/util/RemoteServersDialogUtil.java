/*
 * Builds the confirmation for deleting a remote server and hands it to the caller's displayer,
 * whose answer is returned. Each IDE module counts as affected only when its server selection is
 * EXPLICIT_INSTANCE and its server list holds exactly this one server. With ask false, no modules
 * are checked and deletion goes ahead.
 */
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServersDialogUtil {

  /**
   * The value returned by confirm is passed straight back as the deletion decision, so true means
   * delete.
   */
  public interface DeletionConfirmationDisplayer {
    boolean confirm(String title, String message);
  }

  /**
   * Asks before deleting a server (when asked to) and names the projects that synchronize only to
   * it, as they lose remote server support.
   */
  public static boolean confirmDeletingServer(IdeRemoting remoting, RemoteServerConfiguration server, boolean ask,
      DeletionConfirmationDisplayer displayer) {
    if (!ask) {
      return true;
    }
    RemoteServerConfigurations configurations = remoting.getConfigurations();
    List<String> affected = new ArrayList<String>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      List<RemoteServerConfiguration> servers = configurations.getRemoteServersForModule(module);
      // A module that also lists a second server is left out because it keeps that other server,
      // and so is any module on another selection mode.
      if (configurations.getServerSelection(module) == RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE
          && servers.size() == 1 && servers.contains(server)) {
        affected.add(module.getName());
      }
    }
    String message = "Delete remote server " + server.getNameOrUrl() + "?";
    // The project list is appended only when at least one module is affected, with names joined by
    // ", " as in "a, b".
    if (!affected.isEmpty()) {
      message += "\n\nRemote server support will be disabled for projects that synchronize only to this server: "
          + StringUtils.join(affected, ", ");
    }
    return displayer.confirm("Delete remote server", message);
  }
}
