package de.lantero.util;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

public class Util {
  static Category CAT = Category.getInstance(Util.class.getName());
  /**
   * Splits on ';' and skips empty pieces, so "a;;b" gives two elements and "" an empty array.
   */
  public static String[] stringToArray(String in) {
    StringTokenizer st = new StringTokenizer(in, ";");
    Vector pieces = new Vector(5,5);
    while (st.hasMoreElements()) {
      String cur = (String)st.nextElement();
      pieces.addElement(cur);
    }
    String[] answer = new String[pieces.size()];
    for (int cnt = 0; cnt < answer.length; cnt++) {
      answer[cnt] = (String)pieces.elementAt(cnt);
    }
    return answer;
  }

  /**
   * replaces a substring in a string if exisiting
   * if substring exists several times, replaces only first occurance
   * @param str string to search
   * @param sub substring to search for
   * @param replace string to replace found substring
   */
  public static String replaceSubString(String str, String sub, String replace) {
    int pos = str.indexOf(sub);
    if (-1 == pos) return str;
    String left = str.substring(0,pos);
    return left + replace + str.substring(pos+sub.length());
  }
  /**
   * replaces substrings in a string if exisiting
   * to avoid endless loops the $sub argument can't be
   * a substring of the $replace argument!
   * @param str string to search
   * @param sub substring to search for
   * @param replace string to replace found substring
   */
  public static String replaceAllSubStrings(String str, String sub, String replace) {
    // Each pass searches from the start, so replacement text that holds sub is replaced again
    // without end.
    int pos;
    String answer = str;
    for (;;) {
      pos = answer.indexOf(sub);
      if (-1 == pos) return answer;
      String left = answer.substring(0,pos);
      answer = left + replace + answer.substring(pos+sub.length());
    }
  }

}
