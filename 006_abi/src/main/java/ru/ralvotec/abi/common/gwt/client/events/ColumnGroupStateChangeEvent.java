package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.event.ColumnModelEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;

/**
 * Carries the header group whose columns are being expanded or collapsed, in addition to the
 * column index and config from the base event.
 */
public class ColumnGroupStateChangeEvent extends ColumnModelEvent<ColumnGroupStateChangeEvent.ColumnGroupStateChangeEventHandler> {
    /**
     * Тип события, переданный shared event bus
     */
    public static final Type<ColumnGroupStateChangeEventHandler> TYPE                  = new Type<ColumnGroupStateChangeEventHandler>();
    
    /**
     * True when the group is opening, false when it is collapsing.
     */
    private boolean                                              expanding;
    private HeaderGroupConfig                                    headerGroup;
    
    /**
     * Group and direction are fixed here and have no setters.
     */
    public ColumnGroupStateChangeEvent(int index, ColumnConfig<?,?> columnConfig, HeaderGroupConfig headerGroup, boolean expanding) {
        super(index, columnConfig);
        
        this.headerGroup = headerGroup;
        
        this.expanding = expanding;
    }
    
    public boolean isExpanding() {
        return expanding;
    }
    
    public HeaderGroupConfig getHeaderGroup() {
        return headerGroup;
    }
    
    @Override
    public Type<ColumnGroupStateChangeEventHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(ColumnGroupStateChangeEventHandler handler) {
        handler.onColumnGroupStateChangeEvent(this);
    }
    
    /**
     * Обработчик события, генерируемого ColumnModel при изменении состояния группы колонок.
     */
    public interface ColumnGroupStateChangeEventHandler extends EventHandler {
        /**
         * Функция вызывается при изменении состояния группы колонок на гриде.
         * 
         * @param event
         *            событие
         */
        public void onColumnGroupStateChangeEvent(ColumnGroupStateChangeEvent event);
    }
    
    /**
     * Интерфейс для класс, реализуейиз взаимодействие с ColumnModel
     */
    public static interface HasColumnGroupStateChangeEventHandlers {
        /**
         * Добавляет EventHandler обработчик события {@link ColumnGroupStateChangeEvent}.
         *
         * @param handler
         *            обработчик событий
         * @return {@link HandlerRegistration} used to remove this handler
         */
        public HandlerRegistration addColumnGroupStateChangeEventHandler(ColumnGroupStateChangeEventHandler handler);
    }
}
