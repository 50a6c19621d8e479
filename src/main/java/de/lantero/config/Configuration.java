package de.lantero.config;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public interface Configuration {
  
  public Block getRootBlock();
  
  public Block getBlockByName(String name);
  
  public Enumeration getBlocksByName(String name);
  
  public void reload() throws ConfigFileException;
  
  /**
   * add a file to be used in configuration
   */
  public void addSourceFile(String fileName);
  
  public boolean isAlreadyRead(String fileName);
  
  /**
   * Polls the listed files every five seconds and reloads the configuration once a change is seen;
   * runs forever.
   */
  class FileWatcherThread implements Runnable
  {
    protected Vector _files = null;
    protected Hashtable _fileDates;
    private final Configuration _config;
    
    public FileWatcherThread(Configuration config, Vector files)
    {
      _config = config;
      _fileDates = new Hashtable();
      _files = files;
    }
    
    @Override
    public void run()
    {
      for (;;)
      {
        // Only one reload happens per pass, because the loop breaks after the first file that
        // reports a change.
        uptodatecheck: for (int i = 0; i < _files.size(); i++)
        {
          if (!checkFileForChange(i))
          {
            continue; // file is up to date
          }
          try
          {
            // notify that file has been changed
            _config.reload();
          }
          catch (ConfigFileException e)
          {
            e.printStackTrace();
          }
          // The reload may append to the shared file vector, so the scan restarts on the next pass
          // instead of continuing with shifted indices.
          break uptodatecheck;
        }
        
        // Waiting on this object lets another thread wake the watcher early with notify on the
        // same instance.
        synchronized (this)
        {
          try
          {
            // wait 5 seconds
            wait(5000);
          }
          catch ( InterruptedException e )
          {
          }
        }
      }
    }
    
    /**
     * Returns true when the file has vanished or its timestamp changed; a change clears the stored
     * dates.
     */
    private boolean checkFileForChange(final int i)
    {
      String fileName = (String) _files.elementAt(i);
      
      File file = new File(fileName);
      
      if (!file.exists())
      {
        // Removing the entry shifts later elements down by one, so the next index in the caller's
        // loop skips a file.
        _files.removeElementAt(i);
        return true;
      }
      
      Date currentDate = new Date(file.lastModified());
      Date lastDate = (Date) _fileDates.get(fileName);
      
      if (null == lastDate)
      {
        _fileDates.put(fileName, currentDate);
      }
      else if (!lastDate.equals(currentDate))
      {
        // file is changed.
        // invalidate all file dates
        _fileDates = new Hashtable();
        return true;
      }
      return false;
    }
  }
}
