/*
 * Mutable holder of layout hints for one site item, with no logic of its own. By default the item
 * is centred horizontally and middle-aligned vertically. Width and height start unset, margins
 * start empty, flex starts at 0, and the size range runs from 0 up to Integer.MAX_VALUE.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.sencha.gxt.core.client.Style.HorizontalAlignment;
import com.sencha.gxt.core.client.Style.VerticalAlignment;
import com.sencha.gxt.core.client.util.Margins;

/**
 * Параметры размещения элемента сайта, которые сайт переводит в данные своего контейнера: выравнивание
 * (для сайта-дока - регион), ширина и высота (меньше 1 - доля, больше 1 - пиксели, -1 - не задано),
 * отступы, flex и границы размера для горизонтального ряда.
 */
public class SiteItemLayoutData {

    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;

    private VerticalAlignment verticalAlignment = VerticalAlignment.MIDDLE;

    /**
     * -1 marks the size as unset, distinct from a fraction such as 0.5 or a pixel size such as
     * 200.
     */
    private double width = -1;

    private double height = -1;

    /**
     * Each instance gets its own Margins, so changing one item's default margins leaves other
     * items alone. setMargins stores whatever object it is given.
     */
    private Margins margins = new Margins();

    /**
     * 0 by default, so the item takes no share of spare row space unless a flex is set.
     */
    private double flex;

    private int minSize;

    /**
     * With minSize 0 and this maximum, the size is unbounded until either limit is set.
     */
    private int maxSize = Integer.MAX_VALUE;

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public Margins getMargins() {
        return margins;
    }

    public void setMargins(Margins margins) {
        this.margins = margins;
    }

    public double getFlex() {
        return flex;
    }

    public void setFlex(double flex) {
        this.flex = flex;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
