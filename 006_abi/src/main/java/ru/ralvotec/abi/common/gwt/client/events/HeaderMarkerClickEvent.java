package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;

/**
 * Carries the column index and head where the marker was clicked.
 */
public class HeaderMarkerClickEvent extends GwtEvent<HeaderMarkerClickEvent.HeaderMarkerClickEventHandler> {
    /**
     * Тип события, переданный shared event bus
     */
    public static final Type<HeaderMarkerClickEventHandler> TYPE       = new Type<HeaderMarkerClickEventHandler>();

    private final int                                       column;
    private final AbiColumnHeader.AbiHead                   columnHead;

    /**
     * The col argument is kept as the column index.
     */
    public HeaderMarkerClickEvent(int col, AbiColumnHeader.AbiHead columnHead) {
        this.column = col;
        this.columnHead = columnHead;
    }

    @Override
    public Type<HeaderMarkerClickEventHandler> getAssociatedType() {
        return TYPE;
    }

    public int getColumn() {
        return column;
    }

    public AbiColumnHeader.AbiHead getColumnHead() {
        return columnHead;
    }

    @Override
    protected void dispatch(HeaderMarkerClickEventHandler handler) {
        handler.onHeaderMarkerClickEvent(this);
    }

    /**
     * Обработчик события, генерируемого FiltersUsageDelegate. Должен быть
     * реализован в классе извещаемым об этом событии.
     */
    public interface HeaderMarkerClickEventHandler extends EventHandler {
        /**
         * Функция вызывается в FiltersUsageDelegate.handleClick.
         * 
         * @param event
         *            событие
         */
        public void onHeaderMarkerClickEvent(HeaderMarkerClickEvent event);
    }

    /**
     * Интерфейс для класс, реализуейиз взаимодействие с FilterHeader
     */
    public interface HasHeaderMarkerClickEventHandlers {
        /**
         * Добавляет EventHandler обработчик события
         * HeaderMarkerClickEvent.
         *
         * @param handler обработчик событий
         * @return {@link HandlerRegistration} used to remove this handler
         */
        public HandlerRegistration addHeaderMarkerClickEventHandler(HeaderMarkerClickEventHandler handler);
    }
}
