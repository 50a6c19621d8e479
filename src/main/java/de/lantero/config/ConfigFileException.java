/*
 * Checked error raised while reading configuration files or resolving values; it carries only a
 * message.
 */
package de.lantero.config;

public class ConfigFileException extends Exception {
  
  protected String _msg = null;
  
  public ConfigFileException(String msg) {
    _msg = msg;
  }
  public String getMessage() {
    return _msg;
  }
}
