/*
 * A CheckBox drawn with a GXT RadioCell, so it renders as a radio button.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.sencha.gxt.cell.core.client.form.FieldCell;
import com.sencha.gxt.cell.core.client.form.RadioCell;
import com.sencha.gxt.core.client.GXT;

public class Radio extends CheckBox {

    public Radio() {
        super(null, (FieldCell) new RadioCell());
    }

    public Radio(String boxLabel) {
        super(boxLabel, (FieldCell) new RadioCell());
    }

    public void setName(String name) {
        // On IE6 and IE7 the name is stored directly and the widget redrawn instead of going
        // through the superclass setter.
        if (!GXT.isIE6() && !GXT.isIE7()) {
            super.setName(name);
        } else {
            this.name = name;
            redraw();
        }
    }
}
