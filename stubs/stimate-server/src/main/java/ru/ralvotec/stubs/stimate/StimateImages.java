/*
 * Part of the Stimate server stand-in (see StimateServer): the images it hands out by GET /server~<path>
 * (section icons and the images resources~GetImage names), and the image sets resources~GetImage hands out whole
 * (Index=-1), which the program joins into its icon strips. It has no image files: each is drawn as a plain
 * PNG, one solid shape whose colour follows the name or index of what it stands for.
 */
package ru.ralvotec.stubs.stimate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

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
            StimateData.Section section = section(config.sections, path);
            if (section != null) {
                return section.bitmap != null ? section.bitmap : draw(section.name);
            }
            String prefix = config.id() + "/images/";
            if (path.regionMatches(true, 0, prefix, 0, prefix.length()) && path.substring(prefix.length()).matches("\\d+/\\d+\\.png")) {
                // image index of an image set (handle WWHH01): the one of its strip, at its size; any other drawn
                String[] image = path.substring(prefix.length(), path.length() - ".png".length()).split("/");
                return image[0].length() == 6 && image[1].length() < 4 && Integer.parseInt(image[1]) < STRIP_SIZE
                        ? icon(image[0], Integer.parseInt(image[1])) : draw(path);
            }
        }
        return null;
    }

    /** The section, or child section, whose icon is at path. */
    private static StimateData.Section section(List<StimateData.Section> sections, String path) {
        for (StimateData.Section section : sections) {
            StimateData.Section found = path.equalsIgnoreCase(section.image) ? section : section(section.sections, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** How many icons an image set holds. */
    private static final int STRIP_SIZE = 200;

    /**
     * The images of an image set, its handle WWHH01 naming their width and height (161601: 16x16): one solid circle
     * each, its hue following its index, on a white ground that the program's strip makes transparent.
     */
    static List<byte[]> strip(String handle) {
        if (handle == null || !handle.matches("\\d{6}")) {
            throw new StimateServer.StimateError("Набор изображений " + handle + " не найден");
        }
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < STRIP_SIZE; i++) {
            images.add(icon(handle, i));
        }
        return images;
    }

    /** The image index of the image set handle (WWHH01), as its strip holds it. */
    private static byte[] icon(String handle, int index) {
        int width = Integer.parseInt(handle.substring(0, 2));
        int height = Integer.parseInt(handle.substring(2, 4));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.getHSBColor((index * 37 % STRIP_SIZE) / (float) STRIP_SIZE, 0.7f, 0.75f));
        graphics.fillOval(2, 2, width - 4, height - 4);
        graphics.dispose();
        return png(image);
    }

    private static byte[] draw(String name) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
        graphics.fillRoundRect(2, 2, 28, 28, 8, 8);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(9, 9, 14, 14);
        graphics.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
