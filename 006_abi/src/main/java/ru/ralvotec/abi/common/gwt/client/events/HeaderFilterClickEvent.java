package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;

/**
 * Carries the column index and head where the filter control was clicked.
 */
public class HeaderFilterClickEvent extends GwtEvent<HeaderFilterClickEvent.HeaderFilterClickEventHandler> {
    /**
     * Тип события, переданный shared event bus
     */
    public static final Type<HeaderFilterClickEventHandler> TYPE       = new Type<HeaderFilterClickEventHandler>();

    /**
     * Column index supplied by whoever fires the event.
     */
    private final int                                       column;
    private final AbiColumnHeader.AbiHead                   columnHead;

    public HeaderFilterClickEvent(int column, AbiColumnHeader.AbiHead columnHead) {
        this.column = column;
        this.columnHead = columnHead;
    }

    @Override
    public Type<HeaderFilterClickEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(HeaderFilterClickEventHandler handler) {
        handler.onHeaderFilterClickEvent(this);
    }

    public int getColumn() {
        return column;
    }

    public AbiColumnHeader.AbiHead getColumnHead() {
        return columnHead;
    }

    /**
     * Обработчик события, генерируемого ColumnHeader. Должен быть реализован в
     * классе извещаемым об этом событии.
     */
    public interface HeaderFilterClickEventHandler extends EventHandler {
        /**
         * Функция вызывается на клике заголовка колонки.
         * 
         * @param event
         *            событие
         */
        public void onHeaderFilterClickEvent(HeaderFilterClickEvent event);
    }

    /**
     * Интерфейс для класс, реализуейиз взаимодействие с FilterHeader
     */
    public interface HasHeaderFilterClickEventHandlers {
        /**
         * Добавляет EventHandler обработчик события
         * HeaderFilterClickEvent.
         *
         * @param handler обработчик событий
         * @return {@link HandlerRegistration} used to remove this handler
         */
        public HandlerRegistration addHeaderFilterClickEventHandler(HeaderFilterClickEventHandler handler);
    }
}
