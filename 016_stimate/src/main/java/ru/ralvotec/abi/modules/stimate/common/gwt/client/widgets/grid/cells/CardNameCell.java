/*
 * Renders a card property's name as an escaped span, optionally preceded by a marker div when the
 * property's metadata allows marking, and turns clicks on that marker into a
 * CardNameCellMarkerClickEvent carrying the property. Clicks reach onClick through the base
 * class's event dispatch, and the clicked element is recognised by the header style's marker
 * class, so render and isMarker must use the same class name.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XElement;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.CardNameCellMarkerClickEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.CardProperty;

public class CardNameCell extends ClickableCellWithToolTip<String>
        implements CardNameCellMarkerClickEvent.HasCardNameCellMarkerClickEventHandlers {
    /**
     * Supplies the header style and markability through its metadata, and its isMarked state picks
     * the marker classes; it is also the payload of every marker event fired.
     */
    private CardProperty property;
    private final AbiColumnHeader.AbiColumnHeaderAppearance.AbiColumnHeaderStyle headerStyle;

    public CardNameCell(CardProperty property,
            AbiColumnHeader.AbiColumnHeaderAppearance.AbiColumnHeaderStyle style) {
        super();
        this.property = property;
        this.headerStyle = style;
    }

    @Override
    public void render(Context context, String value, SafeHtmlBuilder sb) {
        String styleClasses = GridUtils.getStylesClassName(property.getMetadata().getHeaderStyle());
        if (property.getMetadata().isMarkable()) {
            // A marked property gets both the marker and marked classes, an unmarked one only the
            // marker class, so isMarker matches the div in either state.
            final String markerStyleClasses = property.isMarked() ? headerStyle.marker() + " " + headerStyle.marked()
                    : headerStyle.marker();
            sb.appendHtmlConstant("<div class='" + markerStyleClasses + "' style='margin-top:2px;margin-bottom:2px;'></div>");
        }
        // When the computed style string is null or empty the class attribute is left out and a
        // bare span is written.
        sb.appendHtmlConstant("<span" + (Strings.isNullOrEmpty(styleClasses) ? "" : " class='" +  styleClasses + "'") + ">");
        // A null value renders as an empty span; any other text is HTML-escaped.
        sb.appendEscaped(value!=null ? value : "");
        sb.appendHtmlConstant("</span>");
    }
    
    
    /**
     * Checks only the clicked element's own class list, not its ancestors.
     */
    private boolean isMarker(Element target) {
        return target.hasClassName( headerStyle.marker());
    }

    @Override
    protected void onClick(Context context, Element parent, String value, NativeEvent event,
            ValueUpdater<String> valueUpdater) {
        XElement target = (XElement) event.getEventTarget().cast();
        if(isMarker(target)) {
            // Clicks anywhere else in the cell fire nothing.
            fireEvent(new CardNameCellMarkerClickEvent(property));
        }
        return;
    }

    @Override
    public HandlerRegistration addCardNameCellMarkerClickEventHandler(
            CardNameCellMarkerClickEvent.CardNameCellMarkerClickEventHandler handler) {
        return addHandler(handler, CardNameCellMarkerClickEvent.TYPE);
    }
}
