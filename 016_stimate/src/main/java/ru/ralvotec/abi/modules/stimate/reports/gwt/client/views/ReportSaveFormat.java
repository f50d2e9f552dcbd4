/*
 * Holds one export format: the id that save code matches on, the file extension, a display name
 * and an optional icon.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.gwt.resources.client.ImageResource;

public class ReportSaveFormat {
    private String id, extension, name;
    private ImageResource icon;

    /**
     * Formats created through this constructor have a null icon.
     */
    public ReportSaveFormat(String id, String extension, String name) {
        this(id, extension, name, null);
    }

    public ReportSaveFormat(String id, String extension, String name, ImageResource icon) {
        this.id = id;
        this.extension = extension;
        this.name = name;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public String getName() {
        return name;
    }

    public ImageResource getIcon() {
        return icon;
    }
}
