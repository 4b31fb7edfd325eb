package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the sources a rebel.xml lists: the dir and jar entries of its classpath element and of
 * the link elements of its web element.
 */
public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * @return null when the rebel.xml cannot be read.
   */
  public RebelSource[] getRebelClassPathSources(URL rebelXml) {
    Element root = parse(rebelXml);
    if (root == null) {
      return null;
    }
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (Element classpath : children(root, "classpath")) {
      addSources(classpath, result);
    }
    return result.toArray(new RebelSource[0]);
  }

  /**
   * @return null when the rebel.xml cannot be read.
   */
  public RebelSource[] getRebelWebSources(URL rebelXml) {
    Element root = parse(rebelXml);
    if (root == null) {
      return null;
    }
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (Element web : children(root, "web")) {
      for (Element link : children(web, "link")) {
        addSources(link, result);
      }
    }
    return result.toArray(new RebelSource[0]);
  }

  private static void addSources(Element parent, List<RebelSource> result) {
    for (Element e : children(parent, null)) {
      String name = e.getAttribute("name");
      if (!name.isEmpty() && ("dir".equals(e.getLocalName()) || "jar".equals(e.getLocalName()))) {
        result.add(new RebelSource(new File(name), "jar".equals(e.getLocalName())));
      }
    }
  }

  /**
   * Child elements with the given local name (any namespace), or all child elements for null.
   */
  private static List<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
        result.add((Element) n);
      }
    }
    return result;
  }

  private static Element parse(URL rebelXml) {
    try (InputStream in = rebelXml.openStream()) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception e) {
      return null;
    }
  }
}
