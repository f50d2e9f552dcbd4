/*
 * Bean describing a field editor: text colour, alignment, font styles, edit mask, an EditorConfig,
 * an integer edit style and a multi-check set value. Besides the accessors, it defines value
 * equality over all seven fields, so two instances with the same settings compare equal and hash
 * the same. toString prints the same seven fields.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Описатель редактора.
 *
 */
public class EditorMetadata extends BaseStimateModel {

    private static final long serialVersionUID = 1L;
    /** Цвет текста. */
    private String color;
    /** Выравнивание текста. */
    private AlignType align = AlignType.LEFT;
    /** Стиль шрифта. */
    private FontStyle[] fontStyle;
    /** Маска поля. */
    private String editMask;
    /** Конфигурация поля (для dictionary). */
    private EditorConfig editorConfig;
    /** Дополнительные свойства поля в методанных (byte). */
    private Integer editStyle = 0;
    /**
     * Has no default, unlike editStyle, which starts at 0. Null and a set value are distinct in
     * equals and hashCode.
     */
    private Integer multiCheckSet;

    /**
     * Возвращает цвет текста.
     *
     * @return цвет текста.
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Возвращает выравнивание текста по горизонтали.
     *
     * @return выравнивание текста по горизонтали.
     */
    public AlignType getAlign() {
        return align;
    }

    public void setAlign(AlignType align) {
        this.align = align;
    }

    /**
     * Возвращает стиль шрифта.
     *
     * @return стиль шрифта.
     */
    public FontStyle[] getFontStyle() {
        // Returns an empty array when unset, but equals and hashCode read the raw field. A null
        // array and an empty one therefore look the same here yet make the objects unequal:
        // Arrays.hashCode gives 0 for null and 1 for an empty array.
        return fontStyle != null ? fontStyle : new FontStyle[0];
    }

    public void setFontStyle(FontStyle[] fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Возвращает строку маски редактора.
     *
     * @return строка маски редактора.
     */
    public String getEditMask() {
        return editMask;
    }

    public void setEditMask(String editMask) {
        this.editMask = editMask;
    }

    /**
     * Возвращает конфигурацию полей (для dictionary).
     *
     * @return конфигурация полей (для dictionary).
     */
    public EditorConfig getEditorConfig() {
        return editorConfig;
    }

    public void setEditorConfig(EditorConfig editorConfig) {
        this.editorConfig = editorConfig;
    }

    @Override
    public int hashCode() {
        // Folds each field into the result by multiplying the running value by 31 before adding
        // that field's hash, with null fields adding 0. It uses the same seven fields as equals,
        // so equal objects always hash equal. Int overflow simply wraps, which is harmless for
        // hashing.
        final int prime = 31;
        int result = 1;
        result = prime * result + (align == null ? 0 : align.hashCode());
        result = prime * result + (color == null ? 0 : color.hashCode());
        result = prime * result + (editStyle == null ? 0 : editStyle.hashCode());
        result = prime * result + (editorConfig == null ? 0 : editorConfig.hashCode());
        result = prime * result + Arrays.hashCode(fontStyle);
        result = prime * result + (editMask == null ? 0 : editMask.hashCode());
        result = prime * result + (multiCheckSet == null ? 0 : multiCheckSet.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a base instance. This
        // keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EditorMetadata other = (EditorMetadata) obj;
        // Enum constants are singletons, so reference comparison is correct here and also covers
        // the case where both values are null.
        if (align != other.align) {
            return false;
        }
        // Null-safe check used for each object field: two nulls count as equal, and a null paired
        // with a non-null value does not.
        if (color == null) {
            if (other.color != null) {
                return false;
            }
        } else if (!color.equals(other.color)) {
            return false;
        }
        if (editStyle == null) {
            if (other.editStyle != null) {
                return false;
            }
        } else if (!editStyle.equals(other.editStyle)) {
            return false;
        }
        if (editorConfig == null) {
            if (other.editorConfig != null) {
                return false;
            }
        } else if (!editorConfig.equals(other.editorConfig)) {
            return false;
        }
        // Compares the arrays element by element in order, so the same styles in a different order
        // are unequal.
        if (!Arrays.equals(fontStyle, other.fontStyle)) {
            return false;
        }
        if (editMask == null) {
            if (other.editMask != null) {
                return false;
            }
        } else if (!editMask.equals(other.editMask)) {
            return false;
        }
        if (multiCheckSet == null) {
            if (other.multiCheckSet != null) {
                return false;
            }
        } else if (!multiCheckSet.equals(other.multiCheckSet)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "EditorMetadata ["
                + "color=" + color + ", "
                + "align=" + align + ", "
                + "fontStyle=" + Arrays.toString(fontStyle) + ", "
                + "editMask=" + editMask + ", "
                + "editorConfig=" + editorConfig + ", "
                + "editStyle=" + editStyle + ", "
                + "multiCheckSet=" + multiCheckSet
                + "]";
    }

    public Integer getMultiCheckSet() {
        return multiCheckSet;
    }

    public void setMultiCheckSet(Integer multiCheckSet) {
        this.multiCheckSet = multiCheckSet;
    }

    /**
     * May return null if null was set, even though the field starts at 0.
     */
    public Integer getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(Integer editStyle) {
        this.editStyle = editStyle;
    }
}
