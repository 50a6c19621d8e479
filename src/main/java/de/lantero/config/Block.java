/*
 * Node of a configuration tree, giving its text value and named child blocks.
 */
package de.lantero.config;

import java.util.Enumeration;

public interface Block {
  
  public Value getValue();
  
  public Block getChild(String name);
  
  public Enumeration getChilds(String name);
  
  public Enumeration getAllChilds();
}
