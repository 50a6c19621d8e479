/*
 * Reflection-based configuration loader: readXMLConfigNode maps a DOM element's attributes and
 * child elements onto fields or methods of a destination object, following rule pairs, and then
 * checks required conditions. Attribute values and child text, which getTextData gathers, are
 * converted to each field's declared type by putVariable. Child elements whose destination ends in
 * "()" are passed to a method through callFunction. Each destination set without error is recorded
 * in a satisfied table, and checkRule evaluates postfix expressions against that table using a
 * stack of "1" and "0" strings.
 */
package de.lantero.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * utilities for the work with XML (and more)
 */
public class XMLUtil {

  /**
   * Joins the trimmed contents of the direct text and CDATA children and ignores nested elements;
   * e.g. children " a ", an element and " c " give "ac". When nothing remains it returns null
   * rather than an empty string.
   */
  public static String getTextData(Node n) {
    NodeList nl = n.getChildNodes();
    String answer = "";

    for (int cnt = 0; cnt < nl.getLength(); cnt++) {
      Node curNode = nl.item(cnt);
      if ((curNode.getNodeType() == Node.TEXT_NODE) || (Node.CDATA_SECTION_NODE == curNode.getNodeType())) {
        Text t = (Text)curNode;
        String textValue = t.getData();
        answer += textValue.trim();
      }
    }
    if (0 == answer.length()) {
      return null;
    }
    return answer;
  }
  /**
   * reads values from an XML config node and assigns them to an instance.
   * rules is a 2 dim array:
   * rules[][1] is the name of an attribute or child element of the node.
   * rules[][0] is the destination: the name of a member of dest, or the
   * name of a method of dest followed by "()", which is called with the
   * child element and the properties.
   * rules whose rules[][1] starts with # are not applied.
   * requiredRules are postfix expressions (operators &&, || and !) over the
   * destinations that have been set; each of them must evaluate to true.
   */
  public static void readXMLConfigNode(Node n, String rules[][], String requiredRules[], Properties p, Object dest) throws Exception {
    // fields maps each attribute or element name to its destination, and a later rule with the
    // same name replaces an earlier one. satisfied holds each destination that was set, keyed and
    // valued by its name.
    Hashtable functions = new Hashtable();
    Hashtable fields = new Hashtable();
    Hashtable satisfied = new Hashtable();

    for (int cnt = 0; cnt < rules.length; cnt++) {
      try {
        String member = rules[cnt][0];
        String name = rules[cnt][1];
        // An empty name makes charAt throw StringIndexOutOfBoundsException, a subclass of
        // IndexOutOfBoundsException, so it is reported like a rule that has too few elements.
        if ('#' == name.charAt(0)) {
          functions.put(name,member);
        } else {
          fields.put(name,member);
        }
      } catch (IndexOutOfBoundsException e) {
        e.printStackTrace();
        throw new Exception("Rule " + cnt + " has not enough elements");
      }
    }

    // Attributes always go through putVariable, so only child elements can reach a method
    // destination.
    NamedNodeMap nnm = n.getAttributes();
    for (int cnt = 0; cnt < nnm.getLength(); cnt++) {
      Node attrNode = nnm.item(cnt);
      String nameAttr = attrNode.getNodeName();
      Object ruleMember = fields.get(nameAttr);
      if (null != ruleMember) {
        try {
          String attrVal = attrNode.getNodeValue();
          if (putVariable(dest, (String)ruleMember, attrVal)) {
            satisfied.put(ruleMember,ruleMember);
          }
        } catch (Exception e) {
          e.printStackTrace();
          throw new Exception("error while trying to set " + nameAttr + ": " + e.getMessage());
        }
      }
    }
    // Only element children count. A name that occurs several times is applied once per occurrence
    // in document order, so for a field the last occurrence wins.
    NodeList nl  = n.getChildNodes();
    for (int cnt = 0; cnt < nl.getLength(); cnt++) {
      Node childNode  = nl.item(cnt);
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        String nameElem = childNode.getNodeName();
        Object ruleMember = fields.get(nameElem);
        if (null != ruleMember) {
          try {
            if (((String)ruleMember).endsWith("()")) {
              if (callFunction(dest, (String)ruleMember, p, childNode)) {
                satisfied.put(ruleMember,ruleMember);
              }
            } else {
              // An empty element gives null from getTextData; putVariable then fails on trim, and
              // the whole read aborts.
              if (putVariable(dest, (String)ruleMember, getTextData(childNode))) {
                satisfied.put(ruleMember,ruleMember);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("error while trying to set " + nameElem + ": " + e.getMessage());
          }
        }
      }
    }
    // Required rules are checked only after every attribute and child has been applied, so dest is
    // already changed when a rule fails.
    for (int cnt=0; cnt < requiredRules.length; cnt++) {
      String curRule = requiredRules[cnt];
      if (!checkRule(curRule,satisfied)) {
        throw new Exception("rule (" + curRule + ") not fulfilled");
      }
    }
  }
  /**
   * Strips the trailing "()" and invokes a method declared on dest's own class that takes (Node,
   * Properties); getDeclaredMethod ignores inherited methods. Any exception from the lookup or
   * from the call itself is reported with the same "can't find method" message.
   */
  private static boolean callFunction(Object o, String name, Properties p, Node n) throws Exception {
    Method meth = null;
    String realName = name.substring(0,name.length()-2);

    try {
      Class paramClasses[] = new Class[2];
      paramClasses[0] = Node.class;
      paramClasses[1] = Properties.class;
      meth = o.getClass().getDeclaredMethod(realName,paramClasses);
      if (null == meth) {
        throw new Exception("can't find method");
      }
      Object args[] = new Object[2];
      args[0] = n;
      args[1] = p;
      meth.invoke(o,args);
      return true;
    } catch (Exception e) {
      throw new Exception("can't find method " + realName);
    }
  }
  /**
   * Converts trimmed text to the type of a field declared on dest's own class and assigns it
   * reflectively. It supports the eight primitive types and String and throws for any other type.
   * Numbers parse with the wrapper valueOf methods, so " 12 " works for an int, but "12.0" throws
   * NumberFormatException.
   */
  private static boolean putVariable(Object o, String name, String val) throws Exception {
    String strVal = val.trim();
    Field f = o.getClass().getDeclaredField(name);
    if (null == f) {
      throw new Exception("can't find field");
    }
    String typeString = f.getType().getName();
    Object objVal = null;

    if (typeString.equals("int")) {
      objVal = Integer.valueOf(strVal);
    } else if (typeString.equals("long") ) {
      objVal = Long.valueOf(strVal);
    } else if (typeString.equals("short")) {
      objVal = Short.valueOf(strVal);
    } else if (typeString.equals("float")) {
      objVal = Float.valueOf(strVal);
    } else if (typeString.equals("double")) {
      objVal = Double.valueOf(strVal);
    } else if (typeString.equals("boolean")) {
      // Case is ignored: 1, yes and true mean true, and any other text, including a misspelling,
      // means false.
      String checkVal = strVal.toLowerCase();
      if (checkVal.equals("1") || (checkVal.equals("yes") || checkVal.equals("true"))) {
        objVal = new Boolean(true);
      } else {
        objVal = new Boolean(false);
      }
    } else if (typeString.equals("char")) {
      // Empty text gives the character with code zero.
      objVal = new Character(strVal.length()>0?strVal.charAt(0):(char)0);
    } else if (typeString.equals("byte")) {
      objVal = Byte.valueOf(strVal);
    } else if (typeString.equals("java.lang.String")) {
      objVal = strVal;
    } else {
      throw new Exception("unknown data type: " + typeString);
    }
    // Field.set unboxes the wrapper for primitive fields; setAccessible is not called, so a field
    // that XMLUtil cannot access makes this throw.
    f.set(o,objVal);
    return true;
  }

  /**
   * Tokens are separated by spaces. An identifier pushes "1" if that destination is in satisfied,
   * otherwise "0"; && and || each pop two values, and ! negates one. For example "host port &&
   * timeout ||" with host and timeout set: 1 0 && gives 0, then 0 1 || gives 1.
   */
  private static boolean checkRule(String rule, Hashtable satisfied) {
    Stack stack = new Stack();

    for (;;) {
      String curElem = null;
      rule = rule.trim();
      int pos = rule.indexOf(' ');
      // take next element from rule
      if (-1 == pos) {
        curElem = rule;
        rule = "";
      } else {
        curElem = rule.substring(0,pos);
        // The rest keeps its leading space, which the trim at the start of the next pass removes.
        rule = rule.substring(pos);
      }
      // An empty expression pops an empty Stack, which throws EmptyStackException.
      if (0 == curElem.length()) { // when nothing left return last entry on stack
        return string2bool((String)stack.pop());
      }
      if (Character.isJavaIdentifierStart(curElem.charAt(0))) { // if it is a variable
        if (null == satisfied.get(curElem)) {
          stack.push("0");
        } else {
          stack.push("1");
        }
        continue;
      }
      if (curElem.equals("&&")) {
        boolean boolean1 = string2bool((String)stack.pop());
        boolean boolean2 = string2bool((String)stack.pop());
        stack.push((boolean1 && boolean2)?"1":"0");
        continue;
      }
      if (curElem.equals("||")) {
        boolean boolean1 = string2bool((String)stack.pop());
        boolean boolean2 = string2bool((String)stack.pop());
        stack.push((!boolean1 && !boolean2)?"0":"1");
        continue;
      }
      // Any other token that reaches this point, such as one starting with a digit, is skipped
      // without effect.
      if (curElem.equals("!")) {
        boolean boolean1 = string2bool((String)stack.pop());
        stack.push((!boolean1)?"1":"0");
        continue;
      }
    }
  }
  /**
   * Only the exact string "1" counts as true.
   */
  static private boolean string2bool (String s) {
    if (s.equals("1")) {
      return true;
    }
    return false;
  }
}
