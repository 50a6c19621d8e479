/*
 * Sending end of the string pipe: write hands each string to the connected StringPipeInput's
 * queue, or prints a message to standard output when no input is connected.
 */
package de.lantero.util;

import org.apache.log4j.Category;

public class StringPipeOutput {
  static Category CAT = Category.getInstance(StringPipeOutput.class.getName());
  StringPipeInput Input = null;
  public StringPipeOutput() {}
  public StringPipeOutput(StringPipeInput i) {
    i.connect(this);
  }
  public void connect(StringPipeInput i) {
    i.connect(this);
    Input = i;
  }
  public void write(String s) {
    if (null != Input) {
      Input.sendTo(s);
    } else {
      System.out.println("no input pipe");
    }
  }
}
