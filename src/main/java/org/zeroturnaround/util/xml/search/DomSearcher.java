/*
 * Searches the descendants of a node, not the node itself, depth-first in document order, and
 * collects each child that passes the predicate. A child that passes is not searched further, so
 * matches nested inside a match are not returned.
 */
package org.zeroturnaround.util.xml.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.util.xml.search.predicate.DomPredicate;

public class DomSearcher {

  public static List<Node> findRecursively(Node node, DomPredicate p) {
    NodeList children = node.getChildNodes();
    List<Node> suitableChildren = new ArrayList<Node>();
    for(int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (p.testNode(child)) {
        suitableChildren.add(child);
      } else {
        List<Node> recursiveSearchResults = findRecursively(child, p);
        suitableChildren.addAll(recursiveSearchResults);
      }
    }
    return suitableChildren;
  }
  
}
