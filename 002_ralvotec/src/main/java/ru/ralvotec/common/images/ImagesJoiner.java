/*
 * Joins several images side by side into one PNG held in memory. join stores the resources, and
 * doJoin fetches the bytes of each one. createJoinedImage decodes them, makes one colour
 * transparent in each, and draws them left to right on an ARGB canvas before encoding it as PNG.
 */
package ru.ralvotec.common.images;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class ImagesJoiner {

  private List<ImageResource> images;

  /**
   * Each call builds a new joiner, so the images field is set once per join and not shared between
   * calls.
   */
  public static ImageResource join(ImageResource... resources) {
    final ImagesJoiner result = new ImagesJoiner();
    result.images = Arrays.asList(resources);
    return result.doJoin();
  }

  public static ImageResource join(List<ImageResource> resources) {
    return join(resources.toArray(new ImageResource[0]));
  }

  private ImageResource doJoin() {
    final byte[][] imagesBytes = new byte[images.size()][];
    for (int i = 0; i < images.size(); i++) {
      imagesBytes[i] = images.get(i).getBytes();
    }

    final byte[] joined = createJoinedImage(imagesBytes);
    return new MemoryImageResource(joined);
  }

  private byte[] createJoinedImage(byte[][] images) {
    // The canvas width is the sum of the widths and its height is that of the tallest image, so
    // 10x20 and 30x5 give 40x20.
    int width = 0;
    int height = 0;
    final BufferedImage[] bis = new BufferedImage[images.length];
    for (int i = 0; i < images.length; i++) {
      try {
        // Pixel (0,0) of each image picks the colour made transparent. If reading fails an
        // exception carrying the cause is thrown.
        bis[i] = ImageUtils.transformColorToTransparency(ImageIO.read(new ByteArrayInputStream(images[i])), 0, 0);
      } catch (IOException e) {
        throw new RuntimeException("Error while reading image " + i + " for joining", e);
      }
      final int w = bis[i].getWidth();
      final int h = bis[i].getHeight();
      width += w;
      if (h > height)
        height = h;
    }

    // An ARGB canvas keeps the images' alpha channel in the PNG output.
    final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = result.createGraphics();
    try {
      int x = 0;
      int y = 0;

      for (int i = 0; i < bis.length; i++) {
        // Images are placed next to each other along the top edge; with 10x20 then 30x5, the
        // second is drawn at x=10.
        g.drawImage(bis[i], x, y, null);
        x += bis[i].getWidth();

        if (x > result.getWidth()) {
          x = 0;
          y += bis[i].getHeight();
        }
      }
    } finally {
      g.dispose();
    }

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ImageIO.write(result, "png", baos);
    } catch (IOException e) {
      throw new RuntimeException("Error while saving joined image to bytes stream ", e);
    }
    return baos.toByteArray();
  }

}
