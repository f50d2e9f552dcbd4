package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Событие, генерируемое ScrollBufferedGrid при появлении порции строк в буфере.
 */
public class BufferedDataDrewEvent extends GwtEvent<BufferedDataDrewEvent.BufferedDataDrewEventHandler> {
    /**
     * Тип события, переданный shared event bus
     */
    public static final Type<BufferedDataDrewEventHandler> TYPE             = new Type<BufferedDataDrewEventHandler>();
    
    /**
     * Events share one static type, so all handlers of this event are registered under it.
     */
    @Override
    public Type<BufferedDataDrewEventHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(BufferedDataDrewEventHandler handler) {
        // Handlers receive this same instance.
        handler.onBufferedDataDrewEvent(this);
    }
    
    /**
     * Обработчик события, генерируемого ScrollBufferedGrid. Должен быть
     * реализован в классе извещаемым об этом событии.
     */
    public interface BufferedDataDrewEventHandler extends EventHandler {
        /**
         * Функция вызывается при появлении порции строк в
         * буфере <code>scroll buffered grid</code>
         *
         * @param event событие
         */
        public void onBufferedDataDrewEvent(BufferedDataDrewEvent event);
    }

    /**
     * Интерфейс для класс, реализуейиз взаимодействие с ScrollBufferedGrid
     */
    public interface HasBufferedDataDrewEventHandlers {
        /**
         * Добавляет EventHandler обработчик события {@link BufferedDataDrewEvent}.
         *
         * @param handler обработчик событий
         * @return {@link HandlerRegistration} used to remove this handler
         */
        public HandlerRegistration addBufferedDataDrewEventHandler(BufferedDataDrewEventHandler handler);
    }
}
