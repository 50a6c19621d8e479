/*
 * Builds one node of the configuration tree from a DOM element. Element children become child
 * blocks grouped by tag name, text and CDATA become the value, and an include attribute reads
 * another file's root element into this same block. Reading recurses through
 * readConfigurationFromXML, readChildNodes and addChild, and every block shares one
 * ConfigurationImpl that records the files read. Lookups take dotted paths, one segment per level,
 * and getBlockViaParent retries a failed lookup from each ancestor, which is how placeholders find
 * their targets.
 */
package de.lantero.config.impl;

import de.lantero.config.Block;
import de.lantero.config.ConfigFileException;
import de.lantero.config.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class BlockImpl implements Block {
  
  /**
   * Tree roots keep this default, while addChild sets the tag name; getName joins the names with
   * dots, e.g. root.db.host.
   */
  protected String _name = "root";
  
  protected Value _value = null;
  
  protected BlockImpl _parent = null;
  
  /**
   * Tag name to a Vector of child blocks in document order, so repeated tags such as two server
   * elements are all kept.
   */
  protected Hashtable _childs = new Hashtable();
  
  protected String _sourceFile = null;
  
  /**
   * Relative includes of this block and its children resolve against this; after an include it is
   * the included file's directory.
   */
  protected String _baseDirectory = null;
  
  /**
   * The configuration this block belongs to: it registers included files and holds the
   * replacement handlers.
   */
  protected ConfigurationImpl _config = null;
  
  public Value getValue() {
    return _value;
  }
  
  /**
   * Walks the path one segment at a time and takes the first child of each name: for db.host it
   * finds the first db, then asks it for host. A missing segment gives null.
   */
  @Override
  public Block getChild(String name) {
    int pos = name.indexOf('.');
    if ( -1 == pos )
    {
      return getChildByName( name );
    }
    else
    {
      String cName = name.substring(0, pos);
      String sName = name.substring(pos+1);
      Block b = getChildByName(cName);
      if ( null != b)
      {
        return b.getChild(sName);
      }
    }
    return null;
  }
  
  /**
   * Returns all children named by the last segment, but only under the first match of each earlier
   * segment; a.b lists every b under the first a. Returns null rather than an empty enumeration
   * when nothing matches.
   */
  @Override
  public Enumeration getChilds(String name)
  {
    int pos = name.indexOf('.');
    if ( -1 == pos )
    {
      Vector v = getChildsByName(name);
      if (null != v)
      {
        return v.elements();
      }
    }
    else
    {
      String cName = name.substring(0, pos);
      String sName = name.substring(pos+1);
      Block b = getChildByName(cName);
      if ( null != b)
      {
        return b.getChilds(sName);
      }
    }
    return null;
  }
  
 public void addObserver(final Observer o)
  {
  }
  
 public void removeObserver(final Observer o)
  {
  }
  
  /**
   * Names come in Hashtable order, which is unspecified; blocks of one name stay in document
   * order.
   */
  public Enumeration getAllChilds()
  {
    Vector v = new Vector();
    Enumeration e = _childs.elements();
    while ( e.hasMoreElements() )
    {
      Vector vector = (Vector) e.nextElement();
      for (int i = 0; i < vector.size(); i++)
      {
        Block block = (Block) vector.elementAt(i);
        v.addElement(block);
      }
    }
    return v.elements();
  }
  
  /**
   * Prints name=value lines for the whole subtree; if resolving this value fails, its message
   * takes the value's place and the children are left out.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(getName());
    sb.append("=");
    try
    {
      sb.append(_value.getValue());
      sb.append("\n");
      Enumeration e = getAllChilds();
      while ( e.hasMoreElements() )
      {
        Block block = (Block) e.nextElement();
        sb.append(block.toString());
      }
    } catch ( ConfigFileException e1 )
    {
      sb.append(e1.getMessage());
      sb.append("\n");
    }
    return sb.toString();
  }
  
  String getName()
  {
    StringBuffer sb = new StringBuffer();
    if (null != _parent)
    {
      sb.append(_parent.getName());
      sb.append(".");
    }
    sb.append(_name);
    return sb.toString();
  }
  
  /**
   * With an include, the nested call reads the included root element into this block, so its
   * children land here and the base directory becomes the included file's.
   */
  protected void readConfigurationFromXML(
      final Node node,
      final String baseDirectory, final BlockImpl parent)
  throws ConfigFileException
  {
    _baseDirectory = baseDirectory;
    _parent = parent;
    
    NamedNodeMap attrs = node.getAttributes();
    
    boolean isInclude = false;
    if (attrs != null)
    {
      isInclude = readNodeAttributes(attrs,parent);
    }
    
    // An including block ends with an empty value, replacing the one the nested call set.
    String text = "";
    if ( ! isInclude )
    {
      NodeList nl = node.getChildNodes();
      text = readChildNodes(nl);
      text = text.trim();
    }
    // Placeholders in the text are resolved later, on the first getValue.
    _value = new ValueImpl(text, this);
  }
  
  /**
   * Joins text and CDATA pieces in order, so a<x/>b yields ab; elements become child blocks and
   * other node types are skipped.
   */
  private String readChildNodes(final NodeList nl) throws ConfigFileException
  {
    Node subNode;
    StringBuffer textData = new StringBuffer();
    for (int i = 0; i < nl.getLength(); i++)
    {
      subNode = nl.item(i);
      if (subNode.getNodeType() == Node.TEXT_NODE
          || subNode.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        textData.append(subNode.getNodeValue());
      }
      else if (subNode.getNodeType() == Node.ELEMENT_NODE)
      {
        addChild(subNode, this); // treat child node
      }
    }
    return textData.toString();
  }
  
  /**
   * Only an attribute named include matters; all others are ignored.
   */
  private boolean readNodeAttributes(final NamedNodeMap attrs,final BlockImpl parent) throws ConfigFileException
  {
    for (int i_attr = 0; i_attr < attrs.getLength(); i_attr++)
    {
      Node attr = attrs.item(i_attr);
      if (attr.getNodeName().equals("include"))
      {
        String fName = attr.getNodeValue();
        _sourceFile = fName;
        readIncludeFile(fName, parent);
        return true; // file was included, no need to read more, return
      }
    }
    return false;
  }
  
  /**
   * The file is registered before parsing, so a nested include of the same file is rejected by
   * isAlreadyRead.
   */
  private void readIncludeFile(final String fileName, final BlockImpl parent) throws ConfigFileException
  {
    try
    {
      String fName = determineIncludeFilename(fileName);
      
      _config.addSourceFile( fName );
      String baseDir = new File( fName ).getParentFile().getAbsolutePath();
      
      InputStream inStream = new FileInputStream( fName );
      
      DOMParser parser = new DOMParser();
      parser.parse(new InputSource(inStream));
      
      Document doc = parser.getDocument();
      Element el = doc.getDocumentElement();
      
      readConfigurationFromXML( el, baseDir, parent ); // get included files children
      
    }
    catch ( SAXException e )
    {
      throw new ConfigFileException(e.getMessage());
    }
    catch ( IOException e )
    {
      throw new ConfigFileException(e.getMessage());
    }
  }
  
  /**
   * A relative name gets this block's directory in front: include db.xml under /etc/app gives
   * /etc/app/db.xml. Missing or already read files throw.
   */
  private String determineIncludeFilename(String fileName) throws ConfigFileException, IOException
  {
    File f = new File( fileName );
    if ( ! f.isAbsolute() )
    {
      fileName = _baseDirectory + File.separator + fileName;
    }
    f = new File( fileName );
    if (!f.exists())
    {
      throw new ConfigFileException("cannot find included file "+fileName+" in "+_name);
    }
    fileName = f.getCanonicalPath(); // unique path per file
    if (_config.isAlreadyRead( fileName ))
    {
      throw new ConfigFileException("in "+_name+": source file "+fileName+" is already included");
    }
    return fileName;
  }
  
  private void addChild( final Node node,final BlockImpl parent)
  throws ConfigFileException
  {
    String name = node.getNodeName();
    
    Object o = _childs.get(name);
    if (null == o)
    {
      o = new Vector();
      
      _childs.put(name, o);
    }
    Vector v = (Vector) o;
    BlockImpl b = new BlockImpl();
    b._name = name;
    b._config = _config;
    b.readConfigurationFromXML(node, _baseDirectory, parent);
    v.addElement(b);
  }
  
  private Vector getChildsByName(final String name)
  {
    Object o = _childs.get(name);
    if (null == o)
    {
      return null;
    }
    Vector v = (Vector) o;
    // A list exists before its first child is read, so a failed read can leave it empty; empty
    // counts as absent.
    if (0 == v.size())
    {
      return null;
    }
    return v;
  }
  
  private Block getChildByName(final String name)
  {
    Vector v = getChildsByName(name);
    if ( null != v )
    {
      return (Block) v.elementAt(0);
    }
    return null;
  }
  
  /**
   * Searches this block's descendants, then each ancestor's in turn; the nearest match wins. For
   * ${db.host} in root.app.url it tries url, then app, then root.
   */
  Block getBlockViaParent(final String name)
  {
    Block block = getChild(name);
    if ( null != block )
    {
      return block;
    }
    else if ( null != _parent )
    {
      return _parent.getBlockViaParent(name);
    }
    return null;
  }
}
