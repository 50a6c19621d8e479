/*
 * A converter stub: convert returns null for every input, and StringConverter(Node) is a void
 * method that ignores its node.
 */
package de.lantero.util;

import org.apache.log4j.Category;
import org.w3c.dom.Node;

public class StringConverter {
  static Category CAT = Category.getInstance(StringConverter.class.getName());
  public void StringConverter(Node configNode) {
  }
  public String  convert(String input) {
    return null;
  }
}
