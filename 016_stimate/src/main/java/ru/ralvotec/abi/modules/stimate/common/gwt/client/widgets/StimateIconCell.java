/*
 * Grid cell that draws a StimateIcon by appending the HTML from a StimateIconRenderer; a null
 * value draws nothing.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;

public class StimateIconCell extends AbstractCell<StimateIcon> {

    /**
     * Static, so every cell instance shares one renderer; the first constructor call creates it
     * and later calls reuse it.
     */
    private static StimateIconRenderer renderer;

    public StimateIconCell() {
        super();
        if (StimateIconCell.renderer == null) {
            renderer = new StimateIconRenderer();
        }
    }

    @Override
    public void render(Cell.Context context, StimateIcon value, SafeHtmlBuilder sb) {
        if (value != null) {
            sb.append(renderer.render(value));
        }
    }


}
