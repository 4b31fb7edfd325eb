/*
 * The test that DomSearcher applies to each child node while it searches.
 */
package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

public interface DomPredicate {
  
  boolean testNode(Node n);

}
