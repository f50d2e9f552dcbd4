/*
 * Maps a node to a ColumnStyle with the default mapper, then overrides font style, alignment,
 * foreground color and background color from four attribute names given at construction. Each
 * override applies only when its attribute name is non-null and present on the node. Numeric
 * colors are rewritten by getColorHexString as "#"-prefixed hex strings.
 */
package ru.ralvotec.abi.gateway.core.stiml;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.StimateOptions;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.DefaultNodeMapper;
import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.FontStyle;

public class StyleMetadataMapper extends DefaultNodeMapper {

    /**
     * Names of the attributes to read; a null name disables that override.
     */
    private final String styleAttr, alignAttr, colorAttr, backgroundColorAttr;

    public StyleMetadataMapper(String styleAttr, String alignAttr, String colorAttr, String backgroundColorAttr) {
        this.styleAttr = styleAttr;
        this.alignAttr = alignAttr;
        this.colorAttr = colorAttr;
        this.backgroundColorAttr = backgroundColorAttr;
    }

    @Override
    public <T> T map(MappingContext ctx, Node node, Class<? extends T> cls) {
        // The default mapping must produce a ColumnStyle, since the result is cast to it.
        ColumnStyle result = (ColumnStyle) super.map(ctx, node, cls);
        if (styleAttr != null && node.hasAttribute(styleAttr)) {
            // The style value is a bit set: each StimateOptions font flag present adds one
            // FontStyle, so Bold plus Italic yields [BOLD, ITALIC] in that order, and no bits
            // yields an empty array.
            int style = Ints.tryParse(node.getAttributeFirstValue(styleAttr));
            List<FontStyle> styles = new ArrayList<>();
            if ((style & StimateOptions.FontStyle_Bold) != 0) {
                styles.add(FontStyle.BOLD);
            }
            if ((style & StimateOptions.FontStyle_Italic) != 0) {
                styles.add(FontStyle.ITALIC);
            }
            if ((style & StimateOptions.FontStyle_StrikeOut) != 0) {
                styles.add(FontStyle.STRIKE);
            }
            if ((style & StimateOptions.FontStyle_Underline) != 0) {
                styles.add(FontStyle.UNDERLINE);
            }
            result.setFontStyle(styles.toArray(new FontStyle[0]));
        }
        if (alignAttr != null && node.hasAttribute(alignAttr)) {
            int align = Ints.tryParse(node.getAttributeFirstValue(alignAttr));
            // Only Center and Right are recognised; any other number falls back to LEFT.
            if (align == StimateOptions.Alignment_Center)
                result.setAlign(AlignType.CENTER);
            else if (align == StimateOptions.Alignment_Right)
                result.setAlign(AlignType.RIGHT);
            else
                result.setAlign(AlignType.LEFT);
        }
        if (colorAttr != null && node.hasAttribute(colorAttr)) {
            result.setColor(getColorHexString(node.getAttributeFirstValue(colorAttr)));
        }
        if (backgroundColorAttr != null && node.hasAttribute(backgroundColorAttr)) {
            result.setBackGround(getColorHexString(node.getAttributeFirstValue(backgroundColorAttr)));
        }

        return (T) result;
    }

    private String getColorHexString(String color) {
        // A value containing "#" is treated as already formatted and returned unchanged.
        if (color.indexOf("#") < 0) {
            // numeric color: low byte first, then the next two bytes
            int colorInt = Ints.tryParse(color);
            // For example 255 (0x0000FF) yields "#FF0000", because the bytes are written in
            // reverse of the number's usual hex order.
            String result = "#" + toHex(colorInt);
            result += toHex(colorInt >> 8);
            result += toHex(colorInt >> 16);
            return result;
        } else return color;
    }

    private String toHex(int i) {
        // Masking to the lowest byte gives exactly two uppercase hex digits even for shifted or
        // negative inputs.
        return String.format("%02X", 0xFF & i);
    }
}
