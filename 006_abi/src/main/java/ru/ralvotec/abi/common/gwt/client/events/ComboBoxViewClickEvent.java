package ru.ralvotec.abi.common.gwt.client.events;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.sencha.gxt.core.client.dom.XElement;

import ru.ralvotec.common.gwt.client.events.CancellableEvent;

/**
 * Событие, генерируемое в ComboBox при клике мышью по кнопке <code>view</code>.
 */
public class ComboBoxViewClickEvent extends GwtEvent<ComboBoxViewClickEvent.ComboBoxViewClickEventHandler> implements CancellableEvent {
    /**
     * Тип события, переданный shared event bus
     */
    public static final Type<ComboBoxViewClickEventHandler> TYPE            = new Type<ComboBoxViewClickEventHandler>();
    
    /**
     * Element holding the view button.
     */
    private XElement                                        parent;
    private NativeEvent                                     nativeEvent;
    private boolean                                         focus;
    private boolean                                         takeSelected;
    
    /**
     * Set by handlers through setCancelled; the fire helpers read it after dispatch to tell the
     * caller whether to go on with the default action.
     */
    private boolean                                         cancel;
    
    public ComboBoxViewClickEvent(XElement parent, NativeEvent nativeEvent, boolean focus, boolean takeSelected) {
        this.parent = parent;
        this.nativeEvent = nativeEvent;
        this.focus = focus;
        this.takeSelected = takeSelected;
    }
    
    /**
     * Этот метод следует использовать для посылки событий.
     * 
     * @param source
     *            источник
     * @param parent
     *            родительский элемент? куда вставилась кнопка <strong>ImageButton</strong>.
     * @param nativeEvent
     *            родное событие
     * @param focus
     *            переходить ли в поле редактирования
     * @param takeSelected
     *            устанавливать ли выделенный элемент в комбобокс
     * @return {@code false} в случае, если событие cancelled
     */
    public static boolean fire(HasComboBoxViewClickEventHandlers source, XElement parent, NativeEvent nativeEvent, boolean focus, boolean takeSelected) {
        // Dispatch is synchronous, so the cancel flag is final once fireEvent returns.
        ComboBoxViewClickEvent event = new ComboBoxViewClickEvent(parent, nativeEvent, focus, takeSelected);
        source.fireEvent(event);
        
        return !event.isCancelled();
    }
    
    /**
     * Посылает ComboBoxViewClickEvent посредством указанной шины.
     *
     * @param eventBus
     *            шина событий
     * @param source
     *            источник
     * @param parent
     *            родительский элемент? куда вставилась кнопка <strong>ImageButton</strong>.
     * @param nativeEvent
     *            родное событие
     * @param focus
     *            переходить ли в поле редактирования
     * @param takeSelected
     *            устанавливать ли выделенный элемент в комбобокс
     * @return {@code false} в случае, если событие cancelled
     */
    public static boolean fire(EventBus eventBus, Object source, XElement parent, NativeEvent nativeEvent, boolean focus, boolean takeSelected) {
        ComboBoxViewClickEvent event = new ComboBoxViewClickEvent(parent, nativeEvent, focus, takeSelected);
        // Same as the other fire, but routed through a bus with an explicit source.
        eventBus.fireEventFromSource(event, source);
        
        return !event.isCancelled();
    }
    
    /**
     * Родительский элемент? куда вставилась кнопка <strong>ImageButton</strong>.
     * 
     * @return возвращает родтельский элемент
     */
    public XElement getParent() {
        return parent;
    }
    
    public NativeEvent getNativeEvent() {
        return nativeEvent;
    }
    
    /**
     * Возвращает, переходить ли в поле редактирования.
     * 
     * @return признак
     */
    public boolean isFocus() {
        return focus;
    }
    
    /**
     * Возвращает, устанавливать ли значение из выделенной строки.
     * 
     * @return признак
     */
    public boolean isTakeSelected() {
        return takeSelected;
    }
    
    @Override
    public Type<ComboBoxViewClickEventHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(ComboBoxViewClickEventHandler handler) {
        handler.onComboBoxViewClickEvent(this);
    }
    
    @Override
    public boolean isCancelled() {
        // False unless some handler cancelled the event.
        return cancel;
    }
    
    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
    
    /**
     * Обработчик события, генерируемого ComboBox. Должен быть реализован в
     * классе извещаемым об этом событии.
     */
    public interface ComboBoxViewClickEventHandler extends EventHandler {
        /**
         * Функция вызывается при клике на кнопке <code>view</code> ComboBox.
         *
         * @param event событие
         */
        public void onComboBoxViewClickEvent(ComboBoxViewClickEvent event);
    }
    
    /**
     * Интерфейс для класс, реализуейиз взаимодействие с ComboBox
     */
    public interface HasComboBoxViewClickEventHandlers extends HasHandlers {
        /**
         * Добавляет EventHandler обработчик события {@link ComboBoxViewClickEvent}.
         *
         * @param handler обработчик событий
         * @return {@link HandlerRegistration} used to remove this handler
         */
        public HandlerRegistration addComboBoxViewClickEventHandler(ComboBoxViewClickEventHandler handler);
    }
}
