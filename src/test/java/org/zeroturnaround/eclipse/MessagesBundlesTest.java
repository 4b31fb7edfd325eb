/*
 * Checks, for each listed package, that the Messages class's bundle resource exists and that every
 * public static String field has a non-blank entry equal to the field's current value.
 */
package org.zeroturnaround.eclipse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every public static String of each NLS Messages class has a non-empty entry in its bundle, so no
 * screen shows "NLS missing message".
 */
class MessagesBundlesTest {

  @ParameterizedTest
  @ValueSource(strings = { "dialog", "ui.tabs", "notifications", "jrebel", "jrebel.config", "jrebel.saas",
      "properties", "nature", "launch.ui" })
  void everyFieldHasAMessage(String pkg) throws Exception {
    // Loading the class runs its static initializer, which is expected to fill the fields from the
    // bundle.
    Class<?> messages = Class.forName("org.zeroturnaround.eclipse." + pkg + ".Messages");
    Field bundleName = messages.getDeclaredField("BUNDLE_NAME");
    bundleName.setAccessible(true);
    // BUNDLE_NAME is read reflectively because it may not be public; dots become slashes to form
    // the resource path.
    String resource = ((String) bundleName.get(null)).replace('.', '/') + ".properties";
    URL url = messages.getClassLoader().getResource(resource);
    assertNotNull(url, "no " + resource);
    Properties bundle = new Properties();
    try (InputStream in = url.openStream()) {
      bundle.load(in);
    }
    // getFields lists public fields only, including inherited ones; the static String filter then
    // drops any others.
    for (Field field : messages.getFields()) {
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
        String text = bundle.getProperty(field.getName());
        assertTrue(text != null && !text.trim().isEmpty(), resource + " lacks " + field.getName());
        // Equality with the bundle text shows the field was filled from this very bundle.
        assertEquals(text, field.get(null), field.getName());
      }
    }
  }
}
