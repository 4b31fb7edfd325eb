/*
 * Builds the synchronization menu's entries each time the menu is filled. When remoting projects
 * exist, it lists a Synchronize All entry, a separator, one entry per project, another separator
 * and the sync-on-build toggle. Otherwise it lists only a disabled notice.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.menu;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;

public class SyncMenuItems extends CompoundContributionItem {
  @Override
  protected IContributionItem[] getContributionItems() {
    List<IContributionItem> menuList = new ArrayList<IContributionItem>();
    // This check picks between the full layout and the single placeholder, so the returned array
    // always has at least one item.
    if (SynchronizationUtil.hasProjectsWithRemotingEnabled()) {
      menuList.add(new SyncAllMenuItem());
      menuList.add(new Separator());

      // Project entries follow the order of the list that SynchronizationUtil returns.
      for (IProject project : SynchronizationUtil.getRemotingProjectsList()) {
        menuList.add(new SyncProjectMenuItem(project));
      }

      menuList.add(new Separator());
      menuList.add(new SyncOnBuildMenuItem());
    } else {
      menuList.add(new SyncNoneMenuItem());
    }

    return menuList.toArray(new IContributionItem[menuList.size()]);
  }
}
