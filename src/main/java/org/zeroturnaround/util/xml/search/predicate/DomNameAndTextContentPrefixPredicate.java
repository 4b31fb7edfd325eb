/*
 * Works like the exact text predicate, except the element's text only has to start with the
 * searched value. For example, <arg>-Dx=1</arg> passes with name "arg" and value "-Dx". Nodes
 * whose getTextContent returns null, such as documents, are rejected before the prefix test.
 */
package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

public class DomNameAndTextContentPrefixPredicate implements DomPredicate {
  private String searchedName;
  private String searchedValue;
  
  public DomNameAndTextContentPrefixPredicate(String name, String value) {
    this.searchedName = name;
    this.searchedValue = value;
  }

  @Override
  public boolean testNode(Node n) {
    boolean isElement = n.getNodeType() == Node.ELEMENT_NODE;
    boolean nameMatches = n.getNodeName().equals(searchedName);
    String textContent = n.getTextContent();
    if (textContent == null) {
      return false;
    }
    boolean textBeginningMatches = textContent.startsWith(searchedValue);
    if (isElement && nameMatches && textBeginningMatches) {
      return true;
    }
    return false;
  }

}
