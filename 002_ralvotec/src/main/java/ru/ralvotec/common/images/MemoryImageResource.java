/*
 * Image resource over a byte array held in memory, such as the one produced by ImagesJoiner.
 */
package ru.ralvotec.common.images;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MemoryImageResource extends AbstractImageResource {

  private byte[] image;
  
  public MemoryImageResource(byte[] image) {
    this.image = image;
  }
  
  @Override
  public InputStream getInputStreeam() {
    return new ByteArrayInputStream(image);
  }
  
  @Override
  public byte[] getBytes() {
    // Returns the stored array itself, not a copy.
    return image;
  }

}
