/*
 * Decides whether this installation takes part in the auto-enable pilot. When the test property is
 * set, it overrides the cached value on every call. Otherwise the answer is computed once by
 * ABTestUtil.isMatch from the license GUID and kept in the atomic reference for later calls.
 */
package org.zeroturnaround.eclipse.nature.enable;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.util.ABTestUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;

public class AutoEnableNaturePilot {

  private final static Log log = Log.getInstance(AutoEnableNaturePilot.class);

  private static final AtomicReference<Boolean> inPilotRef = new AtomicReference<Boolean>(null);

  public static boolean isInPilot() {
    if (RebelConf.getProperty("rebel.ide.test.autoenable_pilot") != null) {
      inPilotRef.set(RebelConf.getBooleanOrDefault("rebel.ide.test.autoenable_pilot", false));
    }
    if (inPilotRef.get() == null) {
      // Runs only while nothing is cached, so later calls reuse the stored result.
      boolean inPilot = ABTestUtil.isMatch(10, JRebelLicensing.getInstance().getGuid(), "ide-autoenable-pilot");
      inPilotRef.set(inPilot);
    }
    log.info("isInPilot={}", inPilotRef.get());
    return inPilotRef.get();
  }

}
