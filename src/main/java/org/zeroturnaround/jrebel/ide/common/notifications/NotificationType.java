/*
 * Lists the kinds of user notification, each with an id and a block command formed by prefixing
 * that id with "blockNotification:". Incoming command strings can be recognised as block commands
 * and mapped back to their type. Blocking a type yields its own id plus the ids of its dependent
 * types, collected transitively in the constructor. Enum constants are built in declaration order,
 * so a dependent type must be declared above the constant that names it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates possible notifications to the user.
 */
public enum NotificationType {
  REBEL_XML_ERROR("agentRebelXmlError"),
  REMOTING_ENABLED_ON_PROJECT("remotingEnabledOnProject"),
  CONFIGURE_JREBEL("configureJRebel"),
  INTELLIJ_ARTIFACTS_MISSING_REBEL_XML("artifactsMissingRebelXml"),
  SYNC_RESULT_SUCCESS("syncResultSuccess"),
  /**
   * Blocking sync-failure notifications also blocks sync-success notifications.
   */
  SYNC_RESULT_FAIL("syncResultFailure", SYNC_RESULT_SUCCESS);


  private static final String commandPrefix = "blockNotification:";

  public final String id;
  public final String command;

  private final Set<NotificationType> additionalBlockedTypes;

  NotificationType(String id, NotificationType... dependantTypes) {
    this.id = id;
    // For example, CONFIGURE_JREBEL gets the command "blockNotification:configureJRebel".
    command = commandPrefix + id;
    
    Set<NotificationType> blockedTypes = new LinkedHashSet<NotificationType>();
    for (NotificationType additionalBlockedType : dependantTypes) {
      addAllBlockedTypes(additionalBlockedType, blockedTypes); 
    }
    
    additionalBlockedTypes = Collections.unmodifiableSet(blockedTypes);
  }

  private static void addAllBlockedTypes(NotificationType type, Set<NotificationType> blockedTypes) {
    // The add call returns false for a type already collected, which stops duplicates and repeated
    // visits. This relies on the given type's own set already being built.
    if (blockedTypes.add(type)) {
      for (NotificationType additionalBlockedType : type.additionalBlockedTypes) {
        addAllBlockedTypes(additionalBlockedType, blockedTypes);
      }
    }
  }

  public static boolean isBlockCommand(@NotNull String command) {
    return command.startsWith(commandPrefix);
  }

  @Nullable
  public static NotificationType getTypeForCommand(@NotNull String command) {
    // A linear scan matches the full command string exactly; an unknown command such as
    // "blockNotification:other" returns null.
    for (NotificationType type : values()) {
      if (type.command.equals(command)) {
        return type;
      }
    }
    return null;
  }

  @NotNull
  public Set<String> getBlockedIds() {
    // For example, SYNC_RESULT_FAIL yields {"syncResultFailure", "syncResultSuccess"} in that
    // order, while types without dependents get a singleton set.
    if (additionalBlockedTypes.isEmpty()) {
      return Collections.singleton(id);
    } else {
      Set<String> result = new LinkedHashSet<String>();
      result.add(id);
      for (NotificationType type : additionalBlockedTypes) {
        result.add(type.id);
      }
      return result;
    }
  }
}
