/*
 * Wraps an XML configuration held either as a file or as a string, and parses it into a DOM
 * Document on each read call. Each constructor sets exactly one of file and content, and
 * subclasses choose which constructor they expose.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import com.talnolio.jrebel.remoting.configuration.ConfigurationError;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * An XML configuration file, given as a file or as its content.
 */
public abstract class ConfigurationSource {

  private final File file;
  private final String content;

  protected ConfigurationSource(File file) {
    this.file = file;
    this.content = null;
  }

  protected ConfigurationSource(String content) {
    this.file = null;
    this.content = content;
  }

  /**
   * Parses the XML; DOCTYPEs are refused so no external entity is ever read.
   */
  public Document read() throws ConfigurationError {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // A new factory and builder are made on every call, so nothing is cached and each read
      // parses again.
      return file != null ? builder.parse(file) : builder.parse(new InputSource(new StringReader(content)));
    } catch (Exception e) {
      // Every failure, a missing file included, becomes a ConfigurationError named after toString.
      throw new ConfigurationError("Cannot read " + this + ": " + e.getMessage());
    }
  }

  @Override
  public String toString() {
    // A source built from content has no path, so messages call it saved rebel.xml.
    return file != null ? file.getPath() : "saved rebel.xml";
  }
}
