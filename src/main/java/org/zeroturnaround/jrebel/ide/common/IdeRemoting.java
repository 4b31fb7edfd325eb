package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServers;

import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/**
 * Entry point to the remote server support shared by the IDEs: the configured servers, the
 * synchronization runner and the notifications.
 */
public class IdeRemoting {

  private static final IdeRemoting instance = new IdeRemoting();

  private final RemotingNotifier notifier = new RemotingNotifier();

  public static IdeRemoting getInstance() {
    return instance;
  }

  public RemoteServerConfigurations getConfigurations() {
    return RemoteServerConfigurations.getInstance();
  }

  public RemoteServers getServers() {
    return RemoteServers.getInstance();
  }

  public RemotingNotifier getNotifier() {
    return notifier;
  }
}
