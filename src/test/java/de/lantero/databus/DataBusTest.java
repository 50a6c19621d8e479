/*
 * Tests DataBus: buses built from <databus> elements with <component> entries, startup, request
 * and response, reconfiguration from a file, shutdown after a generic producer finishes,
 * command-line properties, and control events. Recorder appends its lifecycle calls to the shared
 * CALLS list. Assertions search that list by tag and never clear it, so each test uses its own
 * tags. XML is parsed with the Crimson parser.
 */
package de.lantero.databus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.lantero.config.Block;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DataBusTest {

  /**
   * Synchronized because bus threads can append while the test thread reads. It is static and
   * never cleared, so checks use contains and indexOf with tags unique to each test.
   */
  static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Records its lifecycle as "TAG step" and answers "TAG got DATA"; the data "throw" makes it throw,
   * "relay" makes it send on its bus first.
   */
  public static class Recorder implements DataBusComponent, DataBusConsumer, DataBusProducer {
    String _tag;
    DataBus _bus;

    public void init(DataBus aDataBus, Block config) throws Exception {
      _bus = aDataBus;
      // The tag comes from the component's configuration block. reconfig reads the same child from
      // the new block, so "k1 reconfig k2" shows that the old instance received the new
      // configuration.
      _tag = config.getChild("tag").getValue().getValue();
    }
    public void preStartup() { }
    public void start() {
      CALLS.add(_tag + " start");
    }
    public void postStartup() { }
    public void shutdown() {
      CALLS.add(_tag + " shutdown");
    }
    public void deInitialize() {
      CALLS.add(_tag + " deInitialize");
    }
    public void reconfig(Block config) throws Exception {
      CALLS.add(_tag + " reconfig " + config.getChild("tag").getValue().getValue());
    }
    public void dataAvailable(DataBusEvent e) throws Exception {
      if ("throw".equals(e._data)) {
        throw new Exception("asked to throw");
      }
      if ("relay".equals(e._data)) {
        // Sends on another topic from inside the handler before setting the answer. The "relay"
        // request checks that a nested send does not lose the response.
        _bus.sendData(e._data, "Elsewhere", this);
      }
      e._answer = _tag + " got " + e._data;
    }
  }

  /**
   * Builds one bus named name holding a single component with id "r" at position 1. The <tag>
   * element becomes that component's configuration.
   */
  static String bus(String name, String tag) {
    return "<databus name='" + name + "'><component name='Recorder' id='r' position='1'><tag>" + tag
        + "</tag></component></databus>";
  }

  static DataBus startedBus(String tag) throws Exception {
    DataBus db = new DataBus(parse(bus("single", tag)));
    db.start();
    return db;
  }

  static Element parse(String xml) throws Exception {
    return XmlDocument.createXmlDocument(new InputSource(new StringReader(xml)), false).getDocumentElement();
  }

  @Test
  public void exampleBusPrintsWhatTheReaderSends() throws Exception {
    // System.in is swapped before the bus starts, so the reading thread sees the two test lines.
    // Both streams are restored in finally even if an assertion fails. Output comes from other
    // threads, so the test polls for up to 100 × 100 ms = 10 s.
    Element services = XmlDocument.createXmlDocument(Resolver.createInputSource(new File("example/bus.xml")), false).getDocumentElement();
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    String expected = "echo: hello" + System.lineSeparator() + "echo: world" + System.lineSeparator();
    try {
      System.setIn(new ByteArrayInputStream("hello\nworld\n".getBytes()));
      System.setOut(new PrintStream(printed, true));
      new DataBus(services.getElementsByTagName("databus").item(0)).start();
      for (int i = 0; i < 100 && !printed.toString().equals(expected); i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    assertEquals(expected, printed.toString());
  }

  @Test
  public void componentWithoutDescriptorOrIdIsRefused() throws Exception {
    // The expected messages must match exactly: an unknown component name, and a missing id
    // attribute.
    assertRefused("<databus name='x'><component name='NoSuchDescriptor' id='a'/></databus>",
        "<component> w/o component name!");
    assertRefused("<databus name='x'><component name='LinePrinter'/></databus>", "<component> w/o id!");
  }

  private static void assertRefused(String xml, String message) throws Exception {
    try {
      new DataBus(parse(xml));
      fail("accepted " + xml);
    } catch (Exception e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void reconfigurationFollowsTheFile() throws Exception {
    File file = File.createTempFile("bus", ".xml");
    file.deleteOnExit();
    // The first pass creates three buses. The second pass keeps "keep" with a new tag, drops
    // "gone1" and "gone2", and adds "fresh". The expectation is that the kept bus is reconfigured
    // in place, the new one started, and the dropped ones shut down before being deinitialized.
    write(file, "<services>" + bus("keep", "k1") + bus("gone1", "g1") + bus("gone2", "g2") + "</services>");
    DataBus.doReConfiguration(file.getPath());
    write(file, "<services>" + bus("keep", "k2") + bus("fresh", "f1") + "</services>");
    DataBus.doReConfiguration(file.getPath());

    assertTrue(CALLS.toString(), CALLS.contains("k1 reconfig k2"));
    assertTrue(CALLS.toString(), CALLS.contains("f1 start"));
    for (String gone : new String[] {"g1", "g2"}) {
      assertTrue(CALLS.toString(), CALLS.indexOf(gone + " shutdown") < CALLS.indexOf(gone + " deInitialize"));
    }
    for (Object o : DataBus._busses) {
      DataBus db = (DataBus) o;
      assertTrue(db._databusName, db._databusName.equals("keep") || db._databusName.equals("fresh"));
      if (db._databusName.equals("keep")) {
        assertEquals("k2", db.getInstanceForId("r")._configuration.getChild("tag").getValue().getValue());
      }
    }
    // An empty <services> is expected to deinitialize every remaining bus.
    write(file, "<services/>");
    DataBus.doReConfiguration(file.getPath());
    assertTrue(CALLS.toString(), CALLS.contains("k1 deInitialize") && CALLS.contains("f1 deInitialize"));
  }

  private static void write(File file, String xml) throws Exception {
    try (FileWriter w = new FileWriter(file)) {
      w.write(xml);
    }
  }

  /**
   * The 10 s timeout makes a response that never arrives fail the test instead of hanging it.
   */
  @Test(timeout = 10000)
  public void responsesComeFromTheConsumer() throws Exception {
    DataBus db = startedBus("answer");
    // The same Recorder is producer and consumer. sendResponseData is expected to return the
    // answer written to the event by the consumer, and null for a topic with no consumer.
    DataBusProducer producer = (DataBusProducer) db.getInstanceForId("r")._component;
    assertEquals("answer got hi", db.sendResponseData("hi", "Ask", producer));
    assertEquals("answer got relay", db.sendResponseData("relay", "Ask", producer));
    assertNull(db.sendResponseData("hi", "Nobody", producer));
    db.forceShutDown();
  }

  @Test
  public void finishedGenericProducerShutsTheBusDownAfterAConsumerThrew() throws Exception {
    // "r" is added to the generic producers by hand. "throw" makes a consumer throw, then "after"
    // is queued. componentFinished runs on its own thread with a 10 s join, so a hang shows up as
    // a live thread. The thrower must still be shut down and deinitialized.
    DataBus db = new DataBus(parse("<databus name='two'><component name='Recorder' id='r' position='1'><tag>finisher"
        + "</tag></component><component name='Recorder' id='s' position='2'><tag>thrower</tag></component></databus>"));
    db.start();
    db._genericProducers.addElement(db.getInstanceForId("r"));
    final DataBusComponent recorder = db.getInstanceForId("r")._component;
    db.sendData("throw", "Ask", (DataBusProducer) recorder);
    db.sendData("after", "Ask", (DataBusProducer) recorder);
    Thread finishing = new Thread() {
      public void run() {
        db.componentFinished(recorder);
      }
    };
    finishing.start();
    finishing.join(10000);
    assertTrue(!finishing.isAlive());
    assertTrue(CALLS.toString(), CALLS.contains("thrower shutdown") && CALLS.contains("thrower deInitialize"));
  }

  @Test
  public void commandLinePropertiesReachTheBus() throws Exception {
    File file = File.createTempFile("main", ".xml");
    file.deleteOnExit();
    // main receives the file path and a key=value argument. The check uses a new bus, so the
    // property must outlive the bus setup done by main.
    write(file, "<services><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'/></services>");
    DataBus.main(new String[] {file.getPath(), "answer=42"});
    assertEquals("42", new DataBus(parse("<databus name='props'/>")).getProperty("answer"));
  }

  /**
   * Sends a control event on its own topic from component "r" and returns whatever response comes
   * back.
   */
  private static Object control(DataBus db, int type, String moduleID) {
    DataBusControlEvent dce = new DataBusControlEvent();
    dce._type = type;
    dce._moduleID = moduleID;
    return db.sendResponseData(dce, DataBusControlEvent.NAME, (DataBusProducer) db.getInstanceForId("r")._component);
  }

  @Test
  public void controlEventsActOnTheBus() throws Exception {
    DataBus db = startedBus("ctl");
    // An unknown module id yields no description and shutting it down changes nothing.
    // BUS_SHUTDOWN is expected to deinitialize before it returns. BUS_STOP acts later, hence the
    // polling below.
    assertTrue(Arrays.asList((String[]) control(db, DataBusControlEvent.BUS_LISTMODULES, null)).contains("r"));
    assertEquals("records its lifecycle and answers what it is asked",
        control(db, DataBusControlEvent.MODULE_GETDESCRIPTION, "r"));
    assertNull(control(db, DataBusControlEvent.MODULE_GETDESCRIPTION, "nobody"));
    control(db, DataBusControlEvent.MODULE_SHUTDOWN, "nobody");
    assertTrue(CALLS.toString(), !CALLS.contains("ctl shutdown"));
    control(db, DataBusControlEvent.MODULE_SHUTDOWN, "r");
    assertTrue(CALLS.toString(), CALLS.contains("ctl shutdown"));
    control(db, DataBusControlEvent.BUS_SHUTDOWN, null);
    assertTrue(CALLS.toString(), CALLS.contains("ctl deInitialize"));

    DataBus stopping = startedBus("stop");
    control(stopping, DataBusControlEvent.BUS_STOP, null);
    for (int i = 0; i < 100 && !CALLS.contains("stop deInitialize"); i++) {
      Thread.sleep(100);
    }
    assertTrue(CALLS.toString(), CALLS.contains("stop shutdown") && CALLS.contains("stop deInitialize"));
  }
}
