/*
 * Tests ConfigElement's dotted lookups and typed conversions on a tree built by addChild. getValue
 * and the getDataAs* methods walk paths such as "db.port". A missing name at any level and a value
 * that cannot be converted are expected to throw NoSuchElementException.
 */
package de.lantero.databus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class ConfigElementTest {

  @Test
  public void dottedNamesAndTypedValues() {
    ConfigElement root = new ConfigElement("root", null);
    ConfigElement db = new ConfigElement("db", null);
    root.addChild("db", db);
    db.addChild("port", new ConfigElement("port", "5432"));
    // 12345678901 is larger than Integer.MAX_VALUE (2147483647), so this value is read only
    // through getDataAsLong.
    db.addChild("size", new ConfigElement("size", "12345678901"));
    db.addChild("ratio", new ConfigElement("ratio", "0.5"));
    // "Yes" is expected to read as true and "0" as false. "maybe" below is neither, and the
    // expected message names both the path and the value.
    db.addChild("on", new ConfigElement("on", "Yes"));
    db.addChild("off", new ConfigElement("off", "0"));
    db.addChild("bad", new ConfigElement("bad", "maybe"));
    assertEquals("5432", root.getValue("db.port"));
    assertEquals(5432, root.getDataAsInt("db.port"));
    assertEquals(12345678901L, root.getDataAsLong("db.size"));
    assertEquals(0.5, root.getDataAsDouble("db.ratio"), 0.0);
    assertTrue(root.getDataAsBoolean("db.on"));
    assertTrue(!root.getDataAsBoolean("db.off"));

    assertMissing(root, "nothere.port");
    assertMissing(root, "db.nothere");
    try {
      root.getDataAsInt("db.bad");
      fail();
    } catch (NoSuchElementException e) {
    }
    try {
      root.getDataAsBoolean("db.bad");
      fail();
    } catch (NoSuchElementException e) {
      assertEquals("invalid value for <db.bad>=maybe", e.getMessage());
    }
  }

  private static void assertMissing(ConfigElement e, String name) {
    try {
      e.getValue(name);
      fail(name);
    } catch (NoSuchElementException ex) {
    }
  }
}
