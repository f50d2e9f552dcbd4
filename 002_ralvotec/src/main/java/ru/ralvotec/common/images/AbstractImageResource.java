/*
 * Implements saveToFile and getBytes for any image resource in terms of getInputStreeam, which
 * subclasses provide.
 */
package ru.ralvotec.common.images;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public abstract class AbstractImageResource implements ImageResource {

  @Override
  public void saveToFile(String pathname) throws IOException {
    // The stream from getInputStreeam is closed after reading.
    try (final InputStream is = getInputStreeam()) {
      // Any format ImageIO can read is written back out as PNG.
      final BufferedImage im = ImageIO.read(is);
      ImageIO.write(im, "png", new File(pathname));
    }
  }

  @Override
  public byte[] getBytes() {
    try (final InputStream is = getInputStreeam()) {
      return IOUtils.toByteArray(is);
    } catch (IOException e) {
      // A read failure returns null rather than throwing.
      return null;
    }
  }

}
