/*
 * Holds the timeout given to the card request and the selected reader key. They are read from and
 * written to this class's preferences node under Config_class_Timeout, default 5, and
 * Config_class_Reader, default none.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Simple OCF configuration class.
 */
public class ReaderConfig
{
  private final static JCPPref prefs = new JCPPref(ReaderConfig.class);
  
  public final static String combineKey(String drvName, String readerName)
  {
    return drvName+"%%%"+readerName;
  }
  
  /**
   * Inverse of combineKey: "drv%%%Reader 1" gives {"drv", "Reader 1"}. Without the delimiter, or
   * with it at index 0, the driver part is null and the whole key is the reader name.
   */
  public final static String[] splitKey(String key)
  {
    String drvName = null;
    String readerName = key;
    int pos_delim = key.indexOf("%%%");
    
    if(pos_delim > 0)
    {
      readerName = key.substring(pos_delim+"%%%".length());
      drvName = key.substring(0,pos_delim);
    }
    
    return new String[]{drvName,readerName};
  }
  
  public ReaderConfig()
  {
    this(prefs.getInt("Config_class_Timeout", 5),
      prefs.get("Config_class_Reader", null));
  }

  public ReaderConfig(int timeout_sec, String reader)
  {
    // Any negative timeout is stored as -1, so -7 and -1 give equal configurations.
    if (timeout_sec < 0)
      this.timeout = -1;
    else
      this.timeout = timeout_sec;
    this.reader = reader;
  }

  public boolean equals(Object obj)
  {
    boolean result = false;
    if (obj instanceof ReaderConfig)
    {
      ReaderConfig own = (ReaderConfig) obj;
      result = own.getTimeout() == this.timeout &&
             ((this.reader == null && own.getReader() == null) ||
              (this.reader != null && this.reader.equals(own.getReader())));
    }
    return result;
  }

  public int hashCode()
  {
    int result = 0;
    if (this.reader != null)
      result = this.reader.hashCode();
    return  result + this.timeout;
  }

  public static boolean isWritable()
  {
    return prefs.isWriteAvailable();
  }

  public void save()
  {
    // A null reader deletes the stored key, so the next default-constructed config reads null
    // again.
    if (reader == null)
      prefs.remove("Config_class_Reader");
    else
      prefs.put("Config_class_Reader",reader);

    prefs.putInt("Config_class_Timeout", timeout);
  }

  public static void saveDefault()
  {
    // Writes back the stored values or their defaults, so the timeout key always exists
    // afterwards.
    ReaderConfig c = new ReaderConfig();
    c.save();
  }

  private final int timeout;
  public int getTimeout()
  {
    return this.timeout;
  }
  
  private final String reader;
  public String getReader()
  {
    return this.reader;
  }
  
}
