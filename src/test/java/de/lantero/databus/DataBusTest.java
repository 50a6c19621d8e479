package de.lantero.databus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DataBusTest {

  static Element parse(String xml) throws Exception {
    return XmlDocument.createXmlDocument(new InputSource(new StringReader(xml)), false).getDocumentElement();
  }

  @Test
  public void exampleBusPrintsWhatTheReaderSends() throws Exception {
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
}
