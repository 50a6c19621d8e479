/*
 * Receiving end of an in-process string pipe: a connected StringPipeOutput appends strings through
 * sendTo, and read removes them oldest first. read returns null when the queue is empty.
 */
package de.lantero.util;

import java.util.Vector;

import org.apache.log4j.Category;

public class StringPipeInput {
  static Category CAT = Category.getInstance(StringPipeInput.class.getName());
  protected StringPipeOutput Output = null;
  protected Vector Data = new Vector(10,10);
  public StringPipeInput() {}
  public StringPipeInput(StringPipeOutput o) {
    connect(o);
  }
  public void connect(StringPipeOutput o) {
    // Both ends are linked here, so writes on o reach this queue.
    o.Input = this;
    Output = o;
  }
  void sendTo(String s) {
    Data.addElement(s);
  }
  public String read() {
    String curString;
    synchronized (Data) {
      if (0 == Data.size()) {
        return null;
      }
      curString = (String)Data.elementAt(0);
      Data.removeElementAt(0);
    }
    return curString;
  }
}
