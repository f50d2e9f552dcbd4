/*
 * Adds or removes a card service factory name in the OpenCard.services property of the
 * opencard.properties files found on the machine. updateCardFactory lists the candidate files,
 * then lets PropertyTools parse each one with a single instance of this class as its callback.
 * processLine rewrites the services property and copies other lines unchanged, and endProcess
 * appends the property when a file lacked it. The found flag is per file and is reset before each
 * one.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import ru.ZalteVio.Install.PropertyInterface;
import ru.ZalteVio.Install.PropertyTools;

public class OpenCardProperties implements PropertyInterface
{
  private static final String libPropertiesPath =
    "lib" + File.separator + "opencard.properties";

  /**
   * Paired by index with searchPropertyKeys: file i is looked up in the directory named by system
   * property i, for example lib/opencard.properties under java.home.
   */
  private static final String[] candidateFileNames =
    {
      libPropertiesPath, ".opencard.properties",
      "opencard.properties", ".opencard.properties"
    };
  
  private static final String[] searchPropertyKeys =
    {
      "java.home", "user.home", "user.dir", "user.dir"
    };

  private String factoryName;
  private boolean remove;
  
  private boolean found = false;

  public OpenCardProperties(String factoryName, boolean remove)
  {
    this.factoryName = factoryName;
    this.remove = remove;

  }

  public void reset()
  {
    found = false;
  }
  
  public boolean isFound()
  {
    return this.found;
  }

  /**
   * Returns an array the size of the candidate list, with null where the file does not exist, is
   * not a plain file, or a security check fails.
   */
  static File[] listPropertiesFiles()
  {
    File[] result = new File[candidateFileNames.length];

    for (int i = 0; i < candidateFileNames.length; i++)
    {
      try
      {
        String dirname = System.getProperty(searchPropertyKeys[i]);
        File dir = new File(dirname);
        File f = new File(dir, candidateFileNames[i]);
        if (f.exists() && f.isFile())
          result[i] = f;
      }
      catch (SecurityException e)
      {
      }
    }
    return result;
  }

  /**
   * Adds the card service factory to the OpenCard properties files.
   * 
   * @param factoryName    not null
   * @return boolean        true if the services property was processed in some file
   */
  public static boolean addCardFactory(String factoryName)
  {
    return updateCardFactory(factoryName, false);
  }

  /**
   * Remove card factory object
   * 
   * @param factoryName    not null
   */
  public static void removeCardFactory(String factoryName)
  {
    updateCardFactory(factoryName, true);
  }

  private static boolean updateCardFactory(String factoryName, boolean remove)
  {
    File [] files = listPropertiesFiles();
    OpenCardProperties p = new OpenCardProperties(factoryName, remove);
    PropertyTools pt = new PropertyTools(p);
    // True when at least one file already held the services property; files that fail with an I/O
    // error are skipped.
    boolean found = false;
    for (int i = 0; i < files.length; i++)
    {
      p.reset();
      try
      {
        if (files[i] != null)
          pt.parseProperties(files[i]);
        found |= p.isFound();
      }
      catch (IOException e)
      {
        // ignoring errors
      }
    }
    return found;
  }

  /* ****************************************************************** */

  /**
   * Rewrites the "OpenCard.services" property, one service per line,
   * adding or removing the factory name; other lines are copied as is.
   */
  public void processLine(BufferedWriter bo, 
                          String propertyKey, String propertyValue, 
                          String[] lines) throws IOException
  {
    if (propertyKey != null && propertyKey.equals("OpenCard.services"))
    {
      bo.write(PropertyTools.saveConvert(propertyKey,true));  
      bo.write(" =");
            
      // Example: adding c.H to the value "a.F b.G" writes the key, then a.F, b.G and c.H, each on
      // its own continuation line. A name already present is not added twice, and in remove mode
      // every copy of the name is dropped.
      StringTokenizer st = new StringTokenizer(propertyValue);
      boolean found = false;
      
      while( st.hasMoreElements() )
      {
        String name = st.nextToken();
        if (name.equals(factoryName))
        {
          if (remove)
            continue;
          found = true;
        }
        
        bo.write(" \\");
        bo.newLine();
        bo.write("   ");
        bo.write(PropertyTools.saveConvert(name,false));
        
      }
      if (!remove && !found)
      {
        bo.write(" \\");
        bo.newLine();
        bo.write("   ");
        bo.write(PropertyTools.saveConvert(factoryName,false));
      }
      bo.newLine();
      this.found = true;
    }
    else
      PropertyTools.simpleProcess(bo,lines);
  }

  public void endProcess(BufferedWriter bo) throws IOException
  {
    // No services property was seen in this file, so one is appended with only this factory, except
    // in remove mode.
    if (!this.found && !this.remove)
    {
      // Starts on a new line, after whatever the file already held.
      bo.newLine();
      bo.write("OpenCard.services");
      bo.write(" =");

      bo.write(" \\");
      bo.newLine();
      bo.write("   ");
      bo.write(PropertyTools.saveConvert(factoryName,false));
      
      bo.newLine();
    }
  }
}
