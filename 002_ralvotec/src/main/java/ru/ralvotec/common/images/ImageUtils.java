package ru.ralvotec.common.images;

import java.awt.image.BufferedImage;

/**
 * Image helpers.
 */
public final class ImageUtils {

  private ImageUtils() {
  }

  /**
   * Copies the image into an ARGB image in which every pixel of the colour found at (x, y) is
   * fully transparent.
   */
  public static BufferedImage transformColorToTransparency(BufferedImage image, int x, int y) {
    int width = image.getWidth();
    int height = image.getHeight();
    int transparentRgb = image.getRGB(x, y) & 0xFFFFFF;
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        int argb = image.getRGB(i, j);
        result.setRGB(i, j, (argb & 0xFFFFFF) == transparentRgb ? transparentRgb : argb);
      }
    }
    return result;
  }
}
