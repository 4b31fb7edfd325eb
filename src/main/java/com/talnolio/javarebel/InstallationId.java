package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.util.UUID;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * The guid of this installation: made once, kept in the metadata preferences and sent with every
 * License Server and trial request.
 */
public final class InstallationId {

  private static final String GUID_KEY = "installation-guid";

  public static synchronized String getGuid() {
    Preferences prefs = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
    String guid = prefs.snapshot().get(GUID_KEY, null);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      prefs.put(GUID_KEY, guid);
    }
    return guid;
  }
}
