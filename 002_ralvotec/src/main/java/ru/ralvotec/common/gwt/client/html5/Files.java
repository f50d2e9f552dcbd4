/*
 * Detects browser support for the File API with drag-and-drop and lets a widget cancel the
 * browser's default handling of dragged files. The support flag is computed once, when the class
 * is loaded, from a native check for window.File and window.FileList plus GWT's own drag-and-drop
 * check. disableDefaultDrop hands the widget to one shared handler with no state, which registers
 * itself for dragenter, dragover, dragleave and drop and cancels the default action of each.
 */
package ru.ralvotec.common.gwt.client.html5;

import com.google.common.base.Preconditions;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragEnterHandler;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.ui.Widget;

import org.vectomatic.dnd.DataTransferExt;

import ru.ralvotec.common.gwt.client.html5.dnd.DropEffect;

/**
 * Утилиты для работы с File API.
 */
public final class Files
{
    /**
     * Обработчик событий {@link com.google.gwt.event.dom.client.DragOverEvent} и {@link com.google.gwt.event.dom.client.DropEvent}
     * предотвращает всплывание события, иначе браузер открывает фалы перемещенные в нашу зону целиком.
     */
    private static class PreventDefaultHandler implements DragOverHandler, DragLeaveHandler, DropHandler, DragEnterHandler
    {
        /** @see com.google.gwt.event.dom.client.DragEnterHandler#onDragEnter(com.google.gwt.event.dom.client.DragEnterEvent) */
        @Override
        public void onDragEnter(DragEnterEvent event)
        {
            // Cancelling dragenter and dragover marks the widget as a drop target; without it the
            // browser handles a drop itself, which for files usually means opening them.
            event.preventDefault();
        }

        /** @see com.google.gwt.event.dom.client.DragOverHandler#onDragOver(com.google.gwt.event.dom.client.DragOverEvent) */
        @Override
        public void onDragOver(DragOverEvent event)
        {
            event.preventDefault();
            
            DataTransferExt dt = event.getDataTransfer().cast();
            // Setting dropEffect to none tells the browser that a drop is not allowed here, so the
            // cursor shows no drop.
            dt.setDropEffect(DropEffect.none.name());
        }

        /** @see com.google.gwt.event.dom.client.DropHandler#onDrop(com.google.gwt.event.dom.client.DropEvent) */
        @Override
        public void onDrop(DropEvent event)
        {
            event.preventDefault();
        }
        
        /** @see com.google.gwt.event.dom.client.DragLeaveHandler#onDragLeave(com.google.gwt.event.dom.client.DragLeaveEvent) */
        @Override
        public void onDragLeave(DragLeaveEvent event)
        {
            event.preventDefault();
        }
        
        /**
         * Each call adds another set of four registrations, so calling it twice for one widget
         * runs the handler twice per event; checkNotNull throws NullPointerException for a null
         * widget.
         */
        public void add(Widget w)
        {
            Preconditions.checkNotNull(w);
            
            w.addDomHandler(this, DragEnterEvent.getType());
            w.addDomHandler(this, DragOverEvent.getType());
            w.addDomHandler(this, DragLeaveEvent.getType());
            w.addDomHandler(this, DropEvent.getType());
        }
    }
    
    /**
     * Evaluated once at class load, and both checks must pass.
     */
    private static final boolean supported = isSupportedInternal() && DragDropEventBase.isSupported();
    
    private static final PreventDefaultHandler preventDefaultHandler = new PreventDefaultHandler();
    
    private Files(){}
    
    private static native boolean isSupportedInternal()/*-{
        return typeof $wnd.File != 'undefined' && typeof $wnd.FileList != 'undefined'  
    }-*/;
    
    /**
     * Поддерживает ли браузер File API и drag-and-drop.
     */
    public static boolean isSupported()
    {
        return supported;
    }
    
    /**
     * Отключить действие событий по умолчанию
     * 
     * @param w {@link Widget}
     */
    public static void disableDefaultDrop(Widget w)
    {
        // When unsupported, nothing is registered and the browser keeps its default drag
        // behaviour.
        if (supported)
            preventDefaultHandler.add(w);
    }
}
