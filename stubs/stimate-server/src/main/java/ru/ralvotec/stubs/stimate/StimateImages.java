/*
 * Part of the Stimate server stand-in (see StimateServer): the images it hands out by GET /server~<path>
 * (section icons and the images resources~GetImage names). It has no image files: each is drawn as a plain
 * 32x32 PNG whose colour follows the name of what it stands for.
 */
package ru.ralvotec.stubs.stimate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class StimateImages {

    private StimateImages() {
    }

    /** The path of image index of image set handle in a configuration, as resources~GetImage names it. */
    static String path(StimateData.Configuration config, String handle, int index) {
        return config.id() + "/images/" + handle + "/" + index + ".png";
    }

    /** The image at path, or null when the data names no such image. */
    static byte[] image(StimateData data, String path) {
        for (StimateData.Configuration config : data.configurations) {
            for (StimateData.Section section : config.sections) {
                if (path.equalsIgnoreCase(section.image)) {
                    return draw(section.name);
                }
            }
            String prefix = config.id() + "/images/";
            if (path.regionMatches(true, 0, prefix, 0, prefix.length()) && path.substring(prefix.length()).matches("\\d+/\\d+\\.png")) {
                return draw(path);
            }
        }
        return null;
    }

    private static byte[] draw(String name) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
        graphics.fillRoundRect(2, 2, 28, 28, 8, 8);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(9, 9, 14, 14);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
