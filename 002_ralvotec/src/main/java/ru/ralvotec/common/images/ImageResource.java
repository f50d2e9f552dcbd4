/*
 * Image source that can be read as a stream or as bytes, and saved to a file.
 */
package ru.ralvotec.common.images;

import java.io.IOException;
import java.io.InputStream;

public interface ImageResource {

  public InputStream getInputStreeam();

  public void saveToFile(String pathname) throws IOException;
  
  public byte[] getBytes();

}
