/*
 * Reads JRebel lease data from the user preference node /jrebel. The node is synced once on
 * construction so that stored values are current, and hasValidLease builds on getLeaseValidUntil.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.util.Calendar;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.zeroturnaround.eclipse.RebelLog;

public class JRebelJavaPreferences {
  
  private static final String JREBEL_PREFERENCES_NODE = "/jrebel";
  
  private static final String PREF_KEY_LEASE_ID = "lease_id";
  private static final String PREF_KEY_LEASE_VALID_FROM = "lease_valid_from";
  private static final String PREF_KEY_LEASE_VALID_UNTIL = "lease_valid_until";
  
  private final Preferences preferences;
  
  public JRebelJavaPreferences() {
    preferences = Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
    try {
      // A sync failure is only logged; later reads use whatever the node already holds.
      preferences.sync();
    } catch (BackingStoreException e) {
      RebelLog.log(e);
    }
  }
  
  public boolean hasValidLease() {
    // A lease is valid only if an until time exists and lies strictly after now. valid_from is
    // never compared with the current time.
    if (getLeaseValidUntil() != null && getLeaseValidUntil().after(Calendar.getInstance())) {
      return true;
    }
    return false;
  }

  public Calendar getLeaseValidUntil() {
    long leaseId = preferences.getLong(PREF_KEY_LEASE_ID, -1);
    long validFrom = preferences.getLong(PREF_KEY_LEASE_VALID_FROM, 0);
    long validUntil = preferences.getLong(PREF_KEY_LEASE_VALID_UNTIL, 0);

    // Missing keys fall back to -1 or 0, so any absent or zero field means there is no lease and
    // the method returns null.
    if (leaseId == -1 || validFrom == 0 || validUntil == 0) {
      return null;
    }
    Calendar until = Calendar.getInstance();
    until.setTimeInMillis(validUntil);
    return until;
  }

}
