/*
 * Tests that ConfigurationImpl loads XML files into blocks addressed by dotted names, resolves
 * ${name} references, follows include attributes, reloads, and reports errors. Each test writes
 * its XML into a temporary directory owned by the test instance and reads text back through the
 * value helper. Reference errors are expected on read, not at load, while include errors are
 * expected at load. One test runs the class's main in a child JVM.
 */
package de.lantero.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.lantero.config.Block;
import de.lantero.config.ConfigFileException;
import de.lantero.config.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class ConfigurationImplTest {

  /**
   * JUnit builds a new instance for each test method, so each test gets its own directory and file
   * names such as refs.xml cannot collide. deleteOnExit removes entries in reverse order of
   * registration, so the files registered later go first and the directory can then be removed.
   */
  private final File _dir = Files.createTempDirectory("config").toFile();

  public ConfigurationImplTest() throws Exception {
    _dir.deleteOnExit();
  }

  private File write(String name, String xml) throws Exception {
    return write(new File(_dir, name), xml);
  }

  /**
   * FileWriter truncates an existing file, so a second call replaces the content rather than
   * appending to it. The tests that change an included file rely on this.
   */
  private static File write(File f, String xml) throws Exception {
    f.deleteOnExit();
    try (FileWriter w = new FileWriter(f)) {
      w.write(xml);
    }
    return f;
  }

  /**
   * Goes from block to value to text, so a ${...} reference that cannot be resolved surfaces here
   * as ConfigFileException.
   */
  private static String value(Configuration config, String name) throws ConfigFileException {
    return config.getBlockByName(name).getValue().getValue();
  }

  @Test
  public void referencesResolveNearestFirst() throws Exception {
    // In Java source "\\${host}" is the XML text \${host}. The expectations are: the url inside db
    // takes its sibling host "inner" over the top-level "outer"; top sees only "outer"; the
    // backslash keeps the reference literal.
    Configuration config = ConfigurationImpl.createConfigFromFile(write("refs.xml",
        "<config><host>outer</host><db><host>inner</host><url>jdbc://${host}/x</url></db>"
        + "<top>${host}</top><literal>\\${host}</literal><missing>${nowhere}</missing></config>").getPath());
    assertEquals("jdbc://inner/x", value(config, "db.url"));
    assertEquals("outer", value(config, "top"));
    assertEquals("${host}", value(config, "literal"));
    try {
      value(config, "missing");
      fail();
    } catch (ConfigFileException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("got no replacement block for nowhere"));
    }

    // Builds the configuration from an already parsed DOM element with no file behind it, and
    // references are still expected to resolve.
    Configuration fromNode = ConfigurationImpl.createConfigurationFromNode(DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(new ByteArrayInputStream("<c><a>1</a><b>${a}</b></c>".getBytes()))
        .getDocumentElement());
    assertEquals("1", fromNode.getRootBlock().getChild("b").getValue().getValue());
  }

  @Test
  public void mainPrintsTheExampleTree() throws Exception {
    // Reuses this JVM's java home and classpath. The working directory is "example", so main reads
    // its files relative to that directory. stderr is merged into stdout so errors appear in the
    // assertion message.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), ConfigurationImpl.class.getName())
        .directory(new File("example")).redirectErrorStream(true).start();
    // Reads all output before waitFor, so the child cannot block on a full pipe while the test
    // waits for it to exit.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    assertTrue(out, out.startsWith("root=\n"));
    assertTrue(out, out.contains("root.greeting=connecting to localhost:5432\n"));
    assertTrue(out, out.contains("root.database.host=localhost\n"));
  }

  @Test
  public void watcherReloadsAfterAnIncludedFileChanges() throws Exception {
    File included = write("watched.xml", "<db><host>old</host></db>");
    Configuration config = ConfigurationImpl.createConfigFromFile(
        write("watcher.xml", "<config><db include='watched.xml'/></config>").getPath());
    // The pause and the +2000 ms timestamp give the rewritten file a modification time that
    // differs from the one seen at load, even on file systems with coarse timestamps.
    Thread.sleep(500);
    long date = included.lastModified();
    write(included, "<db><host>new</host></db>");
    included.setLastModified(date + 2000);
    // Polls for up to 150 × 100 ms = 15 s, leaving the loop as soon as the watcher's reload
    // changes the value.
    for (int i = 0; i < 150 && value(config, "db.host").equals("old"); i++) {
      Thread.sleep(100);
    }
    assertEquals("new", value(config, "db.host"));
  }

  @Test
  public void reloadWithIncludesWorksEveryTime() throws Exception {
    File included = write("items.xml", "<list><item>a</item><item>b</item></list>");
    Configuration config = ConfigurationImpl.createConfigFromFile(
        write("reload.xml", "<config><list include='items.xml'/></config>").getPath());
    // Reloads once before and once after changing the included file, so a second reload is tested.
    // Two input files are expected, the main and the included one, with no duplicates piling up
    // across reloads.
    config.reload();
    write(included, "<list><item>c</item></list>");
    config.reload();
    Enumeration items = config.getBlocksByName("list.item");
    assertEquals("c", ((Block) items.nextElement()).getValue().getValue());
    assertTrue(!items.hasMoreElements());
    assertEquals(2, ((ConfigurationImpl) config)._inputFiles.size());
  }

  @Test
  public void bareFileNameInTheWorkingDirectory() throws Exception {
    // No parent directory: the file lands in the working directory, which tests a name with no
    // path part. It is still registered for deletion.
    write(new File("bare-name-test.xml"), "<config><a>1</a></config>");
    assertEquals("1", value(ConfigurationImpl.createConfigFromFile("bare-name-test.xml"), "a"));
  }

  @Test
  public void handledAndUnhandledBlocksAreKept() throws Exception {
    ConfigurationImpl config = (ConfigurationImpl) ConfigurationImpl.createConfigFromFile(
        write("blocks.xml", "<config><a>1</a></config>").getPath());
    // Each list is read back at index 0, so the first block added to each list must be the one
    // stored there.
    config.addHandledBlock(config.getBlockByName("a"));
    config.addUnhandledBlock(config.getRootBlock());
    assertEquals(config.getBlockByName("a"), config._handledBlocks.elementAt(0));
    assertEquals(config.getRootBlock(), config._unhandledBlocks.elementAt(0));
  }

  @Test
  public void errorsAreReportedWithTheirMessages() throws Exception {
    // Both a missing include and a file that includes itself must be refused when loading. An
    // unknown escape such as \x is only refused when the value is read.
    assertRefused(write("missing.xml", "<config><a include='nothere.xml'/></config>"), "cannot find included file");
    assertRefused(write("self.xml", "<config><a include='self.xml'/></config>"), "already included");
    Configuration config = ConfigurationImpl.createConfigFromFile(write("escape.xml", "<c><a>\\x</a></c>").getPath());
    try {
      value(config, "a");
      fail();
    } catch (ConfigFileException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("cannot be escaped"));
    }
  }

  private static void assertRefused(File file, String message) {
    try {
      ConfigurationImpl.createConfigFromFile(file.getPath());
      fail("accepted " + file);
    } catch (ConfigFileException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
