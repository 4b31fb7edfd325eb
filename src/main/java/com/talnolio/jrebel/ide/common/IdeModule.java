package com.talnolio.jrebel.ide.common;

public abstract class IdeModule {

  private static final String KEY_IDE_REBEL_XML_GENERATION = "com.talnolio.jrebel.rebelxml.IdeGeneration";
  private static final String KEY_EXTERNAL_NO_AUTOCONVERT = "com.talnolio.jrebel.rebelxml.ExternalNoAutoconvert";
  private static final String KEY_EXTERNAL_CHECK_FAILED = "com.talnolio.jrebel.rebelxml.ExternalCheckFailedTimestamp";

  public abstract String getName();

  public abstract IdeStorage storage();

  public abstract boolean isJRebelEnabled();

  public abstract boolean isRemoteServerSupportEnabled();

  public abstract boolean isJRebelProject();

  public abstract boolean isEligibleForJRebel();

  public abstract boolean isStandaloneProject();

  /**
   * Default does nothing; modules that can disable it override this.
   */
  public void disableRemoteServerSupport() {
    //noop
  }

  /**
   * True (the default) when the IDE plugin writes rebel.xml, false when the build tool does.
   */
  public boolean isIdeRebelXmlGenerationType() {
    return storage().getProperty(KEY_IDE_REBEL_XML_GENERATION, true);
  }

  public void setRebelXmlGenerationType(boolean ideGeneration) {
    storage().setProperty(KEY_IDE_REBEL_XML_GENERATION, ideGeneration);
  }

  /**
   * Set once the user or a conversion chose the generation type, so auto-conversion leaves the
   * module alone.
   */
  public boolean isExternalGenerationNoAutoconvert() {
    return storage().getProperty(KEY_EXTERNAL_NO_AUTOCONVERT, false);
  }

  public void setExternalGenerationNoAutoconvert(boolean noAutoconvert) {
    storage().setProperty(KEY_EXTERNAL_NO_AUTOCONVERT, noAutoconvert);
  }

  /**
   * Time in ms of the last failed build tool generation, 0 if none.
   */
  public long getLastExternalCheckFailedTimestamp() {
    String value = storage().getString(KEY_EXTERNAL_CHECK_FAILED);
    return value == null ? 0 : Long.parseLong(value);
  }

  public void updateLastExternalCheckFailedTimestamp() {
    storage().setString(KEY_EXTERNAL_CHECK_FAILED, Long.toString(System.currentTimeMillis()));
  }
}
