/*
 * Accepts element nodes whose name equals the searched name and whose whole text content equals
 * the searched value exactly. The text content is all descendant text joined together, and it is
 * not trimmed.
 */
package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

public class DomNameAndTextContentPredicate implements DomPredicate {
  private String searchedName;
  private String searchedValue;
  
  public DomNameAndTextContentPredicate(String name, String value) {
    this.searchedName = name;
    this.searchedValue = value;
  }

  @Override
  public boolean testNode(Node n) {
    boolean isElement = n.getNodeType() == Node.ELEMENT_NODE;
    boolean nameMatches = n.getNodeName().equals(searchedName) ;
    boolean valueMatches = searchedValue.equals(n.getTextContent());
    if (isElement && nameMatches && valueMatches) {
      return true;
    }
    return false;
  }

}
