/*
 * Splits a backslash-separated path into its folder names and returns them one at a time through
 * the Enumeration interface. position holds the index where the next folder starts, or -1 after
 * the last one. readFolder parses from that index without changing it, and nextElement stores the
 * new index only after a read succeeds.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import ru.ZalteVio.JCP.pref.ConfigurationException;

/**
 * Enumeration of folders on card
 */
public final class CardFolderEnumeration
  implements Enumeration
{
  private final String path;
  private int position;

  public CardFolderEnumeration()
  {
    this(null);
  }

  public CardFolderEnumeration(String path)
  {
    this.path = path;
    position = 0;
    // A null or empty path yields no elements at all.
    if (path == null || path.length() == 0)
      position = -1;
  }

  public boolean hasMoreElements()
  {
    return position >= 0;
  }

  public final static String FOLDER_FORMAT_INVALID =
    "Folder format invalid";

  // Reads the folder starting at the current position; ip[0] receives the next position.
  private String readFolder(int[] ip) throws ConfigurationException
  {
    int p = position;
    if (p < 0)
      throw new NoSuchElementException();

    String data;
    // For the path A\B: from index 0 the backslash is at 1, giving "A" and next index 2. From
    // index 2 no backslash is found, giving "B" and next index -1, which ends the enumeration. An
    // empty segment, from a leading, doubled or trailing backslash, is rejected.
    int  n = path.indexOf('\\', p);
    if (n == p)
      throw new ConfigurationException(FOLDER_FORMAT_INVALID);
    if (n > 0)
      data = path.substring(p, n++);
    else
      data = path.substring(p);
    if (data.length() == 0)
      throw new ConfigurationException(FOLDER_FORMAT_INVALID);

    ip[0] = n;
    return data;
  }

  public Object nextElement()
  {
    int[] ip = new int[1];
    ip[0] = position;
    String folder;
    try
    {
      folder = readFolder(ip);
    }
    catch(ConfigurationException e)
    {
      // Format errors surface as NoSuchElementException with the original cause, because
      // Enumeration declares no checked exceptions; position stays as it was.
      NoSuchElementException ne = new NoSuchElementException();
      ne.initCause(e);
      throw ne;  
    }
    position = ip[0];
    return folder;
  }

  public String toString()
  {
    String status = "";
    if (position >= 0)
    {
      try
      {
        status = readFolder(new int[]{position});
      }
      catch (ConfigurationException ex)
      {
        status = ex.toString();
      }
    }
    return status;
  }
}
