/*
 * Reads an XML configuration into a tree of BlockImpl nodes and serves dotted-name lookups from
 * its root. The file-based factory does the first read and then starts a daemon watcher that polls
 * every file of that read and calls reload when one changes or disappears. The list of read files
 * is shared with the watcher: each read clears and refills it, and include handling checks it to
 * reject a file read twice. Replacement handlers added here are asked in order whenever a
 * ValueImpl resolves a placeholder.
 */
package de.lantero.config.impl;

import de.lantero.config.Block;
import de.lantero.config.ConfigFileException;
import de.lantero.config.Configuration;
import de.lantero.config.ReplacementHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ConfigurationImpl implements Configuration {
  
  /**
   * The watcher holds this same Vector object, so each refill changes what it polls.
   */
  protected Vector _inputFiles = new Vector();
  protected String _configFile = null;
  
  private static final String CONFIGFILENAME = "config.xml";

  protected BlockImpl _root = null;
  
  /**
   * Returned by getInstance; configurations built by the factory methods are separate instances,
   * each with its own files and replacement handlers.
   */
  private static final ConfigurationImpl _instance = new ConfigurationImpl();
  protected Vector _handledBlocks = new Vector();
  protected Vector _unhandledBlocks = new Vector();
  protected Vector _replacementHandlers = new Vector();
  
  /**
   * add a file to be used in configuration
   */
  @Override
public void addSourceFile(final String fileName)
  {
    _inputFiles.addElement(fileName);
  }
  
  @Override
public Block getRootBlock() {
    return _root;
  }
  
  @Override
public Block getBlockByName(final String name)
  {
    return getRootBlock().getChild(name);
  }
  
  @Override
public Enumeration getBlocksByName(final String name)
  {
    return getRootBlock().getChilds(name);
  }
  
  /**
   * _configFile must be set before the read, which takes the name from it. The watcher starts only
   * after a successful read and, as a daemon, does not keep the JVM alive.
   */
  public static Configuration createConfigFromFile(final String configFile) throws ConfigFileException
  {
    ConfigurationImpl config = new ConfigurationImpl();
    
    config.addReplacementHandler(new BlockReplacementHandler());
    
    config._configFile = configFile;
    config._root = config.readConfigurationFromFile();
    
    Thread t = new Thread( new FileWatcherThread( config, config._inputFiles ), "FileWatcherThread" );
    t.setDaemon(true);
    t.start();
    
    return config;    
  }
  
  /**
   * Builds from an already parsed node: no file is watched and the base directory is null.
   */
  public static Configuration createConfigurationFromNode( final Node node)
  throws ConfigFileException
  {
    ConfigurationImpl config = new ConfigurationImpl();
    
    config.addReplacementHandler(new BlockReplacementHandler());
    config._root = new BlockImpl();
    config._root._config = config;
    config._root.readConfigurationFromXML(node, null, null);

    return config;    
  }

  /**
   * A failed read throws before _root is assigned, so the previous tree stays in use.
   */
  @Override
public void reload() throws ConfigFileException
  {
    BlockImpl root = readConfigurationFromFile();
    if ( null != root )
    {
      _root = root;
    }
    else
    {
      System.out.println("error while reloading");
    }
  }
  
  public static ConfigurationImpl getInstance() 
  {
    return _instance;
  }
  
  
  /**
   * Includes resolve against the main file's absolute directory, not the working directory.
   * ConfigFileException passes through; any other exception is wrapped with its message only.
   */
  protected BlockImpl readConfigurationFromFile() throws ConfigFileException {
    String fileName;
    try
    {
      fileName = _configFile;
      
      // Every read starts the list of its files anew.
      _inputFiles.removeAllElements();
      _inputFiles.addElement(fileName);
      String baseDir = new File( fileName )
          .getAbsoluteFile().getParentFile().getAbsolutePath();
      
      InputStream inStream = new FileInputStream( fileName );
      
      return readConfiguration( inStream, baseDir);
      
    } catch ( ConfigFileException ex )
    {
      throw ex;
    } catch ( Exception ex )
    {
      throw new ConfigFileException(ex.getMessage());
    }
  }
  
  protected BlockImpl readConfiguration( final InputStream inStream, String baseDir ) throws ConfigFileException {
    DOMParser parser = new DOMParser();
    Document doc;
    try
    {
      parser.parse(new InputSource( inStream ));
      
      doc = parser.getDocument();
      Element el = doc.getDocumentElement();
      BlockImpl root = new BlockImpl();
      root._config = this;
      root.readConfigurationFromXML(el, baseDir, null);

      return root;
    } catch ( ConfigFileException ex )
    {
      throw ex;
    } catch ( Exception e )
    {
      e.printStackTrace();
      throw new ConfigFileException(e.getMessage());
    }
  }
  
  /**
   * File.compareTo compares pathnames as strings without touching the file system; include paths
   * arrive here already canonical.
   */
  @Override
public boolean isAlreadyRead( String fileName )
  {
    // check if already read
    File f = new File( fileName );
    for (int i = 0; i < _inputFiles.size(); i++)  // detect include recursion
    {
      String fName = (String) _inputFiles.elementAt(i);
      if (0 == (new File(fName)).compareTo(f))
      {
        return true;
      }
    }
    return false;
  }
  
  public void addUnhandledBlock(final Block block)
  {
    _unhandledBlocks.addElement(block);
  }

  public void addHandledBlock(final Block block)
  {
    _handledBlocks.addElement(block);
  }
  
  /**
   * The first sight of a file only stores its timestamp; a later different timestamp or a missing
   * file triggers one reload per round. A change clears all stored timestamps, so the next round
   * records fresh baselines.
   */
  protected static class FileWatcherThread implements Runnable
  {
    
    protected Vector _files = null;
    protected Hashtable _fileDates = new Hashtable();
    private Configuration _config;
    
    public FileWatcherThread( Configuration config, Vector files)
    {
      _config = config;
      _files = files;
    }
    
    @Override
    public void run()
    {
      for (;;)
      {
        uptodatecheck: for (int i = 0; i < _files.size(); i++)
        {
          if ( ! checkFileForChange(i) ) {
            continue; // file is up to date
          }
          try
          {
            // notify that file has been changed
            _config.reload();
          }
          catch ( ConfigFileException e )
          {
            // A failed reload is only logged; polling goes on with the old tree.
            e.printStackTrace();
          }
          // One reload per round, since it refills the list being scanned.
          break uptodatecheck;
        }
        
        synchronized (this)
        {
          try
          {
            // wait 5 seconds
            wait(5000);
          }
          catch( InterruptedException e )
          {
          }
        }
      }
    }
    
    private boolean checkFileForChange(final int i)
    {
      String fileName = (String) _files.elementAt(i);
      
      File file = new File( fileName );
      
      if ( !file.exists() )
      {
        // The vanished file is dropped from the list, so it cannot trigger again.
        _files.removeElementAt(i);
        return true;
      }
      
      Date currentDate = new Date( file.lastModified() );
      Date lastDate = (Date ) _fileDates.get( fileName );
      
      if (null == lastDate)
      {
        _fileDates.put( fileName, currentDate );
      }
      else if ( !lastDate.equals( currentDate ) )
      {
        // file is changed.
        // invalidate all file dates
        _fileDates = new Hashtable();
        return true;
      }
      return false;
    }
  }

  public void addReplacementHandler(final ReplacementHandler handler)
  {
    _replacementHandlers.addElement(handler);
  }

  Enumeration getReplacementHandlers()
  {
    return _replacementHandlers.elements();
  }
  
  /**
   * Prints the tree read from ./cfg/config.xml.
   */
  public static void main(final String[] args)
  {
    String configFile = "."+File.separator+"cfg"+File.separator+CONFIGFILENAME;
    
    try
    {
      Block b = ConfigurationImpl.createConfigFromFile(configFile).getRootBlock();
      System.out.println(b.toString());
    } 
    catch ( ConfigFileException e )
    {
      
      e.printStackTrace();
    }
    
  }
}
