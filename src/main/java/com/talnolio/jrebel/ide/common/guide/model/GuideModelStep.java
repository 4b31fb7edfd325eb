package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.IdeInstance;

/**
 * One setup guide step; its completion is kept in the IDE storage when there is one.
 */
public class GuideModelStep {

  private final String key;
  private boolean completed;

  GuideModelStep(GuideModel.Step step) {
    this.key = "guide.step." + step.name() + ".completed";
  }

  public void markCompleted() {
    completed = true;
    IdeInstance ide = IdeInstance.getInstance();
    if (ide.hasStorage()) {
      ide.storage().setProperty(key, true);
    }
  }

  boolean isCompleted() {
    if (!completed) {
      IdeInstance ide = IdeInstance.getInstance();
      completed = ide.hasStorage() && ide.storage().getProperty(key, false);
    }
    return completed;
  }
}
