package com.talnolio.jrebel.ide.common.guide.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * Progress of the setup guide: its steps and whether it is still to be shown. This bundle has no
 * guide window of its own, so the guide is never open or scheduled here.
 */
public class GuideModel {

  public enum Step {
    PROJECT_CONFIGURATION
  }

  private static final GuideModel INSTANCE = new GuideModel();

  private final Map<Step, GuideModelStep> steps = new EnumMap<>(Step.class);
  private final Messenger messenger = new Messenger();

  private GuideModel() {
    for (Step step : Step.values()) {
      steps.put(step, new GuideModelStep(step));
    }
  }

  public static GuideModel getInstance() {
    return INSTANCE;
  }

  public Map<Step, GuideModelStep> getGuideModelSteps() {
    return steps;
  }

  public Messenger getMessenger() {
    return messenger;
  }

  public class Messenger {

    /**
     * True once every step is completed.
     */
    public boolean isDisabledOrComplete() {
      for (GuideModelStep step : steps.values()) {
        if (!step.isCompleted()) {
          return false;
        }
      }
      return true;
    }

    public boolean isGuideOpenedOrScheduled() {
      return false;
    }
  }
}
