package org.zeroturnaround.testsupport;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Gives each test a fresh user.home in a temporary folder and puts the earlier one back after it. */
public abstract class TempHomeTest {

  @TempDir
  protected Path home;
  private String oldHome;

  @BeforeEach
  void redirectHome() {
    oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
  }

  @AfterEach
  void restoreHome() {
    System.setProperty("user.home", oldHome);
  }
}
