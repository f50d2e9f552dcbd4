package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.sencha.gxt.cell.core.client.form.CheckBoxCell;
import com.sencha.gxt.cell.core.client.form.FieldCell;

/**
 * Флажок GXT с подписью, задаваемой при создании.
 */
public class CheckBox extends com.sencha.gxt.widget.core.client.form.CheckBox {

    public CheckBox() {
        this(null);
    }

    public CheckBox(String boxLabel) {
        this(boxLabel, new CheckBoxCell());
    }

    /**
     * @param cell ячейка флажка ({@link CheckBoxCell} или её наследник, например ячейка переключателя)
     */
    @SuppressWarnings("rawtypes")
    public CheckBox(String boxLabel, FieldCell cell) {
        super((CheckBoxCell) cell);
        if (boxLabel != null) {
            setBoxLabel(boxLabel);
        }
    }
}
