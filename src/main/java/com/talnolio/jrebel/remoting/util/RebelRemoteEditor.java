/*
 * Holds one module id, given directly or read from an existing rebel-remote.xml, and renders it as
 * a minimal UTF-8 rebel-remote.xml. Reading undoes XML entity escaping and writing applies it
 * again, so the id is kept as plain text between the two.
 */
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.io.Source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Writes rebel-remote.xml, which names the module on the remote server.
 */
public class RebelRemoteEditor {

  /**
   * DOTALL lets the id span line breaks, and the reluctant group between the two \s* trims
   * surrounding whitespace; for example "<id>\n  app \n</id>" yields "app". find takes only the
   * first id element.
   */
  private static final Pattern ID = Pattern.compile("<id>\\s*(.*?)\\s*</id>", Pattern.DOTALL);

  private final String id;

  public RebelRemoteEditor(String id) {
    this.id = id;
  }

  /**
   * Keeps the module id of an existing rebel-remote.xml.
   */
  public RebelRemoteEditor(Source source) throws IOException {
    try (InputStream in = source.getInputStream()) {
      Matcher m = ID.matcher(IOUtils.toString(in, StandardCharsets.UTF_8));
      if (!m.find()) {
        throw new IOException("No module id in " + source.getPath());
      }
      // Entities in the file, such as &amp;, become plain characters here; generateXml escapes
      // them again.
      this.id = StringEscapeUtils.unescapeXml(m.group(1));
    }
  }

  public byte[] generateXml() {
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rebel-remote>\n  <id>" + StringEscapeUtils.escapeXml10(id)
        + "</id>\n</rebel-remote>\n").getBytes(StandardCharsets.UTF_8);
  }
}
