/*
 * Answers a placeholder with the value of the nearest block found by getBlockViaParent, resolving
 * that block's own placeholders first; null when nothing matches.
 */
package de.lantero.config.impl;

import de.lantero.config.Block;
import de.lantero.config.ConfigFileException;
import de.lantero.config.ReplacementHandler;

public class BlockReplacementHandler implements ReplacementHandler {
  
  public String determineReplacementValue(String replaceName, BlockImpl parent) throws ConfigFileException {
    Block b = parent.getBlockViaParent(replaceName);
    if ( null != b )
    {
      return b.getValue().getValue();
    }
    return null;
  }
  
}
