/*
 * Holds a block's raw text and turns it into the final value on the first getValue call. Each
 * ${name} is replaced by asking the configuration's handlers with the owning block as context, and
 * backslash escapes in the literal parts are undone. The result is stored and returned directly
 * afterwards.
 */
package de.lantero.config.impl;

import de.lantero.config.Block;
import de.lantero.config.ConfigFileException;
import de.lantero.config.ReplacementHandler;
import de.lantero.config.Value;

import java.util.Enumeration;

public final class ValueImpl implements Value {
  protected String _value = null;
  protected BlockImpl _parent = null;
  protected String _id = null;
  /**
   * Set only after a successful replacement; if a handler throws, _value is untouched and the next
   * call retries.
   */
  protected boolean _replacementHandled = false;
  
  public ValueImpl(final String value, BlockImpl parent) {
    _value = value;
    _parent = parent;
  }
  
  @Override
  synchronized public String getValue() throws ConfigFileException {
    if (!_replacementHandled)
    {
      doReplacement(_parent);
      _replacementHandled = true;
    }
    return _value;
  }
  
  /**
   * Returns the index just past the next unescaped ${ that has a closing brace after it, or -1. In
   * a\${x} the dollar is escaped; in a\\${x} the backslash is, so 5 is returned.
   */
  private int needsReplacement(int offset)
  {
    int pos;
    for (;;)
    {
      pos = _value.indexOf("${", offset);
      if (-1 == pos)
      {
        return -1;
      }
      
      if (pos > 0 && '\\' == _value.charAt(pos - 1))
      {
        int count = getEscapeCount(pos - 2);
        if (1 == count % 2)
        {
          // escaped, re-evaluate further
          offset = pos + 2;
          continue;
        }
      }
      break;
    }

    // check for closing block
    int pos2 = _value.indexOf('}', pos + 2);
    if (-1 == pos2)
    {
      return -1;
    }
    return pos + 2;
  }

  /**
   * Counts the backslash before the dollar plus each earlier one; an odd total means the dollar is
   * escaped.
   */
  private int getEscapeCount(final int i)
  {
    int count = 1;
    int x = i;
    while (x >= 0)
    {
      if ( '\\' != _value.charAt(x))
      {
        break;
      }
      count++;
      x--;
    }
    return count;
  }
  
  /**
   * Literal parts go through replaceEscapeStrings, placeholders become handler values, and _value
   * is replaced only at the end; a ${ without closing brace stays literal.
   */
  synchronized private boolean doReplacement(final Block root)
   throws ConfigFileException {
    StringBuffer newValue = new StringBuffer();
    int offset = 0;
    
    int pos;
    for (;;)
    {
      pos = needsReplacement(offset);
      if (-1 == pos)
      {
        // finished replacing
        if (offset < _value.length())
        {
          String left = _value.substring(offset);
          left = replaceEscapeStrings(left);
          newValue.append(left);
        }
        _value = newValue.toString();
        return true;
      }
      
      // else: replacement needed
      int pos2 = _value.indexOf('}', pos);
      
      String replaceName = _value.substring(pos, pos2);
      
      String replaceValue = determineReplacementValue(replaceName);
      
      String start = _value.substring(offset, pos - 2);
      start = replaceEscapeStrings(start);
      newValue.append(start);
      newValue.append(replaceValue);
      offset = pos2 + 1;
    }
  }

  /**
   * The first non-null handler answer wins; no answer is an error naming the placeholder and
   * block.
   */
  private String determineReplacementValue(final String replaceName)
  throws ConfigFileException
  {
    String replaceValue = null;
    Enumeration handlers =
    _parent._config.getReplacementHandlers();
    while ( handlers.hasMoreElements() )
    {
      ReplacementHandler handler =
      (ReplacementHandler) handlers.nextElement();
      replaceValue = handler.determineReplacementValue(replaceName,_parent);
      if ( null != replaceValue )
      {
        break;
      }
    }

    if (null == replaceValue)
    {
      throw new ConfigFileException(
          "got no replacement block for "+ replaceName+" in "+_parent._name
      );
    }
    return replaceValue;
  }

  /**
   * Turns \\ into \ and \$ into $; other escapes throw, and a lone trailing backslash is kept.
   */
  private String replaceEscapeStrings(final String value)
  throws ConfigFileException
  {
    StringBuffer result = new StringBuffer(value.length());
    
    if (0 != value.length())
    {
      char[] chars = new char[value.length()];
      value.getChars(0, value.length(), chars, 0);
      
      for (int i = 0; i < chars.length; i++)
      {
        char c = chars[i];
        if ( '\\' == c && i != chars.length - 1)
        {
          // need to look at next char
          i++;
          c = chars[i];
          // escape char \ or $;
          if ( c != '\\' && c != '$' )
          {
            throw new ConfigFileException(
                "replacement error! char "+c+" cannot be escaped in value "+_value);
          }
        }
        result.append(c);
      }
    }
    return result.toString();
  }
}
