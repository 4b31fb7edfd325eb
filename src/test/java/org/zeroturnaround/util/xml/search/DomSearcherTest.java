package org.zeroturnaround.util.xml.search;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.zeroturnaround.util.xml.search.predicate.DomNameAndTextContentPredicate;
import org.zeroturnaround.util.xml.search.predicate.DomNameAndTextContentPrefixPredicate;
import org.zeroturnaround.util.xml.search.predicate.DomNamePredicate;

class DomSearcherTest {

  private static final String XML =
      "<application><classpath><dir name='bin'/><dir name='out'><dir name='nested'/></dir></classpath>"
      + "<web><link target='/'><dir name='web'/></link></web>"
      + "<param>rebel.remoting</param><param>rebel.remoting_plugin</param><param>other</param></application>";

  private static Document parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static List<String> names(List<Node> nodes) {
    List<String> result = new ArrayList<String>();
    for (Node n : nodes) {
      result.add(n.getAttributes().getNamedItem("name") != null
          ? n.getAttributes().getNamedItem("name").getNodeValue() : n.getTextContent());
    }
    return result;
  }

  @Test
  void findsMatchesInDocumentOrderWithoutDescendingIntoThem() throws Exception {
    Document doc = parse(XML);
    // "nested" sits inside the matching "out" and is not collected.
    assertEquals(List.of("bin", "out", "web"), names(DomSearcher.findRecursively(doc, new DomNamePredicate("dir"))));
  }

  @Test
  void startNodeItselfIsNotTested() throws Exception {
    Node root = parse(XML).getDocumentElement();
    assertTrue(DomSearcher.findRecursively(root, new DomNamePredicate("application")).isEmpty());
  }

  @Test
  void exactTextAndPrefixPredicatesDiffer() throws Exception {
    Document doc = parse(XML);
    assertEquals(List.of("rebel.remoting"),
        names(DomSearcher.findRecursively(doc, new DomNameAndTextContentPredicate("param", "rebel.remoting"))));
    assertEquals(List.of("rebel.remoting", "rebel.remoting_plugin"),
        names(DomSearcher.findRecursively(doc, new DomNameAndTextContentPrefixPredicate("param", "rebel.remoting"))));
    // Text nodes carry the same text but are no elements.
    assertTrue(DomSearcher.findRecursively(doc, new DomNameAndTextContentPrefixPredicate("#text", "")).isEmpty());
  }
}
