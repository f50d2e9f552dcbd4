/*
 * Holds the subfolder name for generated report images under the working directory.
 */
package ru.ralvotec.birt.spring;

public class BirtConstants {
    public static final String GENERATED_IMAGES_DIR_NAME = "images";

    private BirtConstants() {
        // No-op
    }
}
