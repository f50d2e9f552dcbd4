/*
 * Defines a narrow fixed column whose cell draws a checkbox for each row. A row's box is ticked
 * when its index appears in the comma-separated list given to setChecked. The identity value
 * provider passes each row model itself to the cell.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.Arrays;
import java.util.List;

/**
 * плагин мульти присваемвания.
 */
public class CheckBoxPlugin<M> extends FixedColumnConfigGridPlugin<M, M> {

    public static final String path = "multiselect_checkbox";

    private List<String> checked;

    private final String splitter = ",";

    public CheckBoxPlugin() {
        super(new IdentityValueProvider<M>(path));

        setWidth(21);
        setSortable(false);
        setHideable(false);
        setResizable(false);
        setFixed(true);
        setMenuDisabled(true);
        setCell(new AbstractCell<M>() {
            @Override
            public void render(Cell.Context context, M value, SafeHtmlBuilder sb) {
                // The row position is turned into a string to match the split entries, which are
                // not trimmed, so "1, 2" ticks row 1 but not row 2.
                String index = String.valueOf(context.getIndex());
                String append = "<input type='checkbox' " + ((checked != null && checked.contains(index)) ? "checked" : "") + " />";
                sb.appendHtmlConstant(append);
            }
        });
    }

    @Override
    public void initPlugin(Grid<M> grid) {
        this.grid = grid;
    }


    /**
     * Null or empty input keeps the previous list.
     */
    public void setChecked(String checked) {
        if (!Strings.isNullOrEmpty(checked)) {
            this.checked = Arrays.asList(checked.split(splitter));
        }
    }
}
