package org.zeroturnaround.eclipse.config.components;

import org.eclipse.ui.IPartListener2;

/**
 * Part listener that ignores every event; subclasses override the ones they need.
 */
public abstract class PartLifecycleAdapter implements IPartListener2 {
}
