/*
 * Renders a cell's string value as an inline BMP image by placing it as base64 data in a data URI,
 * using a single template shared by all cells; null or empty values render nothing.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.XTemplates;

public class Base64IconCell extends AbstractCell<String> {

    /**
     * Created once through GWT deferred binding, which generates the template implementation.
     */
    private static ImgTemplate ICON_TEMPLATE = GWT.create(ImgTemplate.class);

    public interface ImgTemplate extends XTemplates {
        @XTemplate("<img src=\"data:image/bmp;base64,{base64Content}\" height=\"{height}\"/>")
        SafeHtml img(String base64Content, int width, int height);
    }

    private final int width;
    private final int height;

    public Base64IconCell(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }
    
    /**
     * The consumedEvents are passed to AbstractCell, so the cell receives those browser events.
     */
    public Base64IconCell(int width, int height, String... consumedEvents) {
        super(consumedEvents);
        this.width = width;
        this.height = height;
    }

    @Override
    public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
        // A null or empty value is skipped, so no image tag with empty data is written.
        if(!Strings.isNullOrEmpty(value)){
            sb.append(ICON_TEMPLATE.img(value, width, height));
        }
    }
}
