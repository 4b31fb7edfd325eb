/*
 * Loads XML files into DOM documents and writes documents back to files through a JAXP
 * transformer. It also logs nodes at debug level and turns an XML string into a normalized
 * one-line token. Loading and token conversion share newDocumentBuilder, so both use a
 * namespace-aware parser with external general and parameter entities switched off. Failures from
 * parsing, transforming or transformer setup are wrapped in a CoreException through RebelPlugin,
 * with the original exception kept as the cause. appendToken builds the token by recursing down
 * from the document element.
 */
package org.zeroturnaround.util.xml;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;

public class XmlUtil {
  /**
   * Written to only through debug, which the node-dumping methods use.
   */
  private static final RebelLog log = RebelLog.getInstance(XmlUtil.class);

  /**
   * A null resolver leaves the builder's default entity handling in place. Any exception, whether
   * from an I/O error, malformed XML or parser setup, comes back as a CoreException.
   */
  public static Document loadXmlFile(File xmlFile, EntityResolver resolver) throws CoreException {
    try {
      DocumentBuilder dc = newDocumentBuilder();
      if (resolver != null) {
        dc.setEntityResolver(resolver);
      }
      return dc.parse(xmlFile);
    } catch (Exception e) {
      throw RebelPlugin.createCoreException("Xml file loading failed!", e);
    }
  }

  /**
   * Builds a fresh factory and builder on each call. setFeature throws
   * ParserConfigurationException if the underlying parser does not recognise a feature, and each
   * caller wraps that exception.
   */
  private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
    df.setNamespaceAware(true);
    // do not resolve external entities
    df.setFeature("http://xml.org/sax/features/external-general-entities", false);
    df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return df.newDocumentBuilder();
  }

  public static Document loadXmlFile(File xmlFile) throws CoreException {
    return loadXmlFile(xmlFile, null);
  }

  /**
   * The transformer's output properties decide the encoding and indentation of the written file.
   * Only TransformerException is wrapped here.
   */
  public static void writeXmlFile(Document document, File outputFile, Transformer transformer) throws CoreException {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(outputFile));
      return;
    } catch (TransformerException e) {
      throw RebelPlugin.createCoreException("XML transformation exception!", e);
    }
  }

  public static void writeXmlFile(Document document, File outputFile) throws CoreException {
    writeXmlFile(document, outputFile, getDefaultTransformer());
  }

  /**
   * newTransformer with no stylesheet gives the identity transform, so writeXmlFile copies the DOM
   * to the file unchanged.
   */
  public static Transformer getDefaultTransformer() throws CoreException {
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      return factory.newTransformer();
    } catch (TransformerConfigurationException e) {
      throw RebelPlugin.createCoreException("Exception when initializing XML transformer!", e);
    }
  }

  public static void debugNodes(List<Node> nodes) {
    for (Node node : nodes) {
      debugNode(node);
    }
  }

  /**
   * Logs the node's name, its text content (all descendant text run together) and its attributes.
   * For example, <a x="1">t</a> logs " -- node [NAME=a ; TEXT-CONTENT=t ; ATTRS=[ x="1"]]".
   */
  public static void debugNode(Node node) {
    NamedNodeMap attrs = node.getAttributes();
    StringBuffer sb = new StringBuffer("[");
    int attrsLength = attrs.getLength();
    for (int i = 0; i < attrsLength; i++) {
      sb.append(" ");
      Node attr = attrs.item(i);
      sb.append(attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"");
    }
    sb.append("]");
    debug(" -- node [NAME=" + node.getNodeName() + " ; TEXT-CONTENT=" + node.getTextContent() + " ; ATTRS=" + sb.toString() + "]");
  }

  /**
   * The elements, sorted attributes and non-blank text of the document on one line, e.g.
   * <a x="1"><b>t</b></a>. Comments and whitespace between tags are left out, so copies that differ
   * only in those give the same token.
   */
  public static String convertXMLToTextToken(String xml) throws CoreException {
    try {
      StringBuilder sb = new StringBuilder();
      // Only the document element is walked. Comments or processing instructions outside it
      // therefore never reach the token.
      appendToken(newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), sb);
      return sb.toString();
    } catch (Exception e) {
      // Malformed input surfaces here as a CoreException rather than a parser exception.
      throw RebelPlugin.createCoreException("Xml parsing failed!", e);
    }
  }

  /**
   * Text and CDATA are trimmed, so whitespace-only text adds nothing. Elements write their
   * qualified name, then their attributes (including any xmlns declarations the DOM reports as
   * attributes), then their children in document order, then a closing tag. Every other node type
   * is skipped. Example: <a y="2" x="1"> <b> t </b><!--c--></a> gives <a x="1" y="2"><b>t</b></a>.
   */
  private static void appendToken(Node node, StringBuilder sb) {
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      sb.append(node.getNodeValue().trim());
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      sb.append('<').append(node.getNodeName());
      // The TreeMap orders attributes by name, so their order in the source does not change the
      // token.
      Map<String, String> attrs = new TreeMap<String, String>();
      NamedNodeMap map = node.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
        attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
      }
      for (Map.Entry<String, String> attr : attrs.entrySet()) {
        sb.append(' ').append(attr.getKey()).append("=\"").append(attr.getValue()).append('"');
      }
      sb.append('>');
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        appendToken(child, sb);
      }
      sb.append("</").append(node.getNodeName()).append('>');
    }
  }

  private static void debug(String msg) {
    log.debug(msg);
  }
}
