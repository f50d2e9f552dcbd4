/*
 * Stores the description of one icon button on a tab: a fixed id, an icon and title that can be
 * changed, and a flag that disables the button while its tab is inactive. The class only holds
 * these values.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.resources.client.ImageResource;

/**
 * Кнопка-значок на ярлыке вкладки; щелчок по ней сообщает событие с её идентификатором.
 */
public class TabToolItem {

    /**
     * Final, so the id given at construction identifies the button for its whole life.
     */
    private final String id;

    private ImageResource icon;

    /**
     * Null until setTitle is called.
     */
    private String title;

    /**
     * False by default, so the button stays usable on inactive tabs unless this is switched on.
     */
    private boolean disabledOnInactiveTab;

    public TabToolItem(String id, ImageResource icon) {
        this.id = id;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public ImageResource getIcon() {
        return icon;
    }

    public void setIcon(ImageResource icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Кнопка не срабатывает, пока её вкладка не активна.
     */
    public boolean isDisabledOnInactiveTab() {
        return disabledOnInactiveTab;
    }

    public void setDisabledOnInactiveTab(boolean disabledOnInactiveTab) {
        this.disabledOnInactiveTab = disabledOnInactiveTab;
    }
}
