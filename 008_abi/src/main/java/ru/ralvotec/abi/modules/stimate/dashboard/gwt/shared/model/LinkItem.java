package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

import java.io.Serializable;

/**
 * A user's link on the links widget: an external URL or an in-app history token. The image is a
 * data URL or null for the default image.
 */
public class LinkItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String link;
    private boolean externalLink;
    private String image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isExternalLink() {
        return externalLink;
    }

    public void setExternalLink(boolean externalLink) {
        this.externalLink = externalLink;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
