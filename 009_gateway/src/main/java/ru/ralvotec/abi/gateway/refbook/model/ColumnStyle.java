/*
 * Mutable serializable bean with the text colour, background colour, font styles and horizontal
 * alignment used to draw a column. Only the font-style getter and the alignment default add
 * behaviour beyond storing values.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Стиль размещения текста.
 *
 */
public class ColumnStyle extends BaseStimateModel {

    private static final long serialVersionUID = 1L;
    /** Цвет текста. */
    private String color;
    /** Стиль шрифта. */
    private FontStyle[] fontStyle;
    /** Цвет фона. */
    private String backGround;
    /** Выравнивание. */
    private AlignType align = AlignType.LEFT;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns a new empty array when nothing was set, so callers can loop over the result without
     * a null check. Setting null reads back as an empty array.
     */
    public FontStyle[] getFontStyle() {
        return fontStyle != null ? fontStyle : new FontStyle[0];
    }

    public void setFontStyle(FontStyle[] fontStyle) {
        this.fontStyle = fontStyle;
    }

    public AlignType getAlign() {
        return align;
    }

    /**
     * Alignment starts as LEFT, but this setter also accepts null, and the getter then returns
     * null.
     */
    public void setAlign(AlignType align) {
        this.align = align;
    }

    public String getBackGround() {
        return backGround;
    }

    public void setBackGround(String backGround) {
        this.backGround = backGround;
    }
}
