/*
 * Yields a block's text value; producing it may throw ConfigFileException.
 */
package de.lantero.config;

public interface Value {
  public String getValue() throws ConfigFileException;
}
