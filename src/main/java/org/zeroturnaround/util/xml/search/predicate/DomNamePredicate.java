/*
 * Accepts element nodes whose node name equals the searched name. For prefixed elements that name
 * includes the prefix.
 */
package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

public class DomNamePredicate implements DomPredicate {

  private String searchedName;
  
  public DomNamePredicate(String name) {
    this.searchedName = name;
  }

  @Override
  public boolean testNode(Node n) {
    boolean isElement = n.getNodeType() == Node.ELEMENT_NODE;
    boolean nameMatches = n.getNodeName().equals(searchedName) ;
    if (isElement && nameMatches) {
      return true;
    }
    return false;
  }

}
