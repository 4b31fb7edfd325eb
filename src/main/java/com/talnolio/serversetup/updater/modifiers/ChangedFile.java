package com.talnolio.serversetup.updater.modifiers;

import java.io.File;

/**
 * A file that a server setup change creates, patches, backs up or removes, as shown in a diff:
 * the source file is the original, the destination file the one written with the new text.
 */
public interface ChangedFile {

  boolean isNew();

  boolean isRemoval();

  boolean isBackup();

  File getSourceFile();

  File getDestinationFile();

  String getTextAsString();
}
