/*
 * Tests the de.lantero.util helpers: the string pipe, the periodic Timer, the UDP socket pool,
 * string replacement and splitting, and XMLUtil's rule-driven config reading and text extraction.
 */
package de.lantero.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UtilTest {

  static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
  }

  @Test
  public void stringPipeKeepsOrderAndDropsWithoutInput() {
    // The write before connect is expected to be lost. read returns null once the pipe is empty
    // rather than blocking.
    StringPipeOutput out = new StringPipeOutput();
    StringPipeInput in = new StringPipeInput();
    out.write("dropped");
    out.connect(in);
    out.write("a");
    out.write("b");
    assertEquals("a", in.read());
    assertEquals("b", in.read());
    assertNull(in.read());
  }

  @Test
  public void timerWakesOncePerPeriod() throws Exception {
    // A 100 ms period should give five wakeups in about 400 to 500 ms. The bounds of 380 and 1500
    // allow for scheduling slack. Each wait is capped at 2000 ms, so a timer that never notifies
    // fails the bounds instead of hanging.
    Timer timer = new Timer(100);
    Object waiter = new Object();
    timer.addThreadObject(waiter);
    timer.start();
    long start = System.currentTimeMillis();
    synchronized (waiter) {
      for (int i = 0; i < 5; i++) {
        waiter.wait(2000);
      }
    }
    long elapsed = System.currentTimeMillis() - start;
    assertTrue("elapsed " + elapsed, elapsed >= 380 && elapsed < 1500);
  }

  @Test
  public void socketPoolHandsOutFreePortsAndTakesThemBack() throws Exception {
    // Ports must be at least 1024 and distinct. CurrentFreeSocket is the pool's next candidate
    // port and is set directly here to steer the search.
    DatagramSocket first = UDPSocketPool.getSocket();
    DatagramSocket second = UDPSocketPool.getSocket();
    assertTrue(first.getLocalPort() >= 1024);
    assertNotEquals(first.getLocalPort(), second.getLocalPort());
    // a port still bound is skipped and stays marked until it is freed
    UDPSocketPool.CurrentFreeSocket = first.getLocalPort();
    DatagramSocket third = UDPSocketPool.getSocket();
    assertNotEquals(first.getLocalPort(), third.getLocalPort());
    assertNotEquals(second.getLocalPort(), third.getLocalPort());
    // The port is freed in the pool and its socket closed before the candidate is reset to it, so
    // getSocket can bind the same port again.
    int port = first.getLocalPort();
    UDPSocketPool.freeSocket(first);
    first.close();
    UDPSocketPool.CurrentFreeSocket = port;
    DatagramSocket again = UDPSocketPool.getSocket();
    assertEquals(port, again.getLocalPort());
    again.close();
    second.close();
    third.close();
  }

  @Test
  public void stringHelpers() {
    // The empty token between ";;" is dropped and "" gives an empty array. replaceSubString
    // changes only the first match and returns the input unchanged when there is none.
    assertArrayEquals(new String[] {"a", "b"}, Util.stringToArray("a;;b"));
    assertEquals(0, Util.stringToArray("").length);
    assertEquals("xbab", Util.replaceSubString("abab", "a", "x"));
    assertEquals("abab", Util.replaceSubString("abab", "c", "x"));
    assertEquals("xbxb", Util.replaceAllSubStrings("abab", "a", "x"));
  }

  /**
   * The target of readXMLConfigNode: rules write its public fields, and take receives the matched
   * node together with the Properties passed in.
   */
  public static class Target {
    public int count;
    public boolean on;
    public String name;
    public char letter;
    public long skipped;
    public Node seen;
    public Properties props;

    public void take(Node n, Properties p) {
      seen = n;
      props = p;
    }
  }

  @Test
  public void xmlRulesSetMembersAndCallMethods() throws Exception {
    // Values come from both attributes and child elements. The text " x " is expected trimmed to
    // "x".
    Element n = parse("<cfg count='3' skipped='5'><on>Yes</on><name> x </name><letter>q</letter><take/></cfg>");
    // Each rule pairs an XML name with a member. "take()" names a method to call. With the
    // "#skipped" target, skipped keeps 0 despite the attribute value 5.
    String[][] rules = {{"count", "count"}, {"on", "on"}, {"name", "name"}, {"letter", "letter"},
        {"take()", "take"}, {"skipped", "#skipped"}};
    Properties p = new Properties();
    Target t = new Target();
    // The third argument holds requirement expressions. Here "skipped !" holds, while bare
    // "skipped" fails in the next check.
    XMLUtil.readXMLConfigNode(n, rules, new String[] {"count on &&", "take()", "skipped !"}, p, t);
    assertEquals(3, t.count);
    assertTrue(t.on);
    assertEquals("x", t.name);
    assertEquals('q', t.letter);
    assertEquals(0, t.skipped);
    assertEquals("take", t.seen.getNodeName());
    assertSame(p, t.props);

    assertRefused(n, rules, new String[] {"count skipped ||", "skipped"}, "rule (skipped) not fulfilled");
    // A rule with a single element is refused with its index in the message.
    assertRefused(n, new String[][] {{"count"}}, new String[0], "Rule 0 has not enough elements");
  }

  private static void assertRefused(Node n, String[][] rules, String[] required, String message) {
    try {
      XMLUtil.readXMLConfigNode(n, rules, required, new Properties(), new Target());
      fail();
    } catch (Exception e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void textDataJoinsTrimmedTextAndCdata() throws Exception {
    // Text and CDATA that sit directly in the element are trimmed and joined. Text inside the
    // child element is skipped, and whitespace-only content gives null.
    assertEquals("xy", XMLUtil.getTextData(parse("<a> x <b>no</b><![CDATA[y ]]></a>")));
    assertNull(XMLUtil.getTextData(parse("<a> <b>no</b> </a>")));
  }
}
