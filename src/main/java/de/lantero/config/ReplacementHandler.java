/*
 * Maps a placeholder name, seen from a context block, to text, or null.
 */
package de.lantero.config;

import de.lantero.config.impl.BlockImpl;

public interface ReplacementHandler {
  public String determineReplacementValue(String replaceName, BlockImpl context) throws ConfigFileException;
}
