/*
 * Base for the debug panel tabs that receive runtime statistics events. While the view is
 * inactive, incoming events are queued in unhandled. A call to setActive hands the whole queue to
 * the subclass in one batch. Subclasses supply handleStatisticsEvents and reset.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.debugpanel.common.StatisticsEvent;
import com.google.gwt.debugpanel.common.StatisticsEventListener;
import com.sencha.gxt.widget.core.client.Composite;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDebugStatisticsView extends Composite implements StatisticsEventListener {

    private boolean active;
    /**
     * Events received while inactive, kept in arrival order until the next setActive call.
     */
    private List<StatisticsEvent> unhandled = new ArrayList<>();

    //===============================================================================================

    private void handleStatisticsEventsInternal(StatisticsEvent[] events) {
        // Any exception from a subclass is logged here rather than thrown back into the event
        // system that delivered the event.
        try {
            handleStatisticsEvents(events);
        } catch (Exception e) {
            Log.error("Ошибка при обработке события с runtime-статистикой", e);
        }
    }

    /* ===============================================================================================
       Interface StatisticsEventListener
       ===============================================================================================*/

    @Override
    public void onStatisticsEvent(StatisticsEvent event) {
        if (active) {
            // Each event is passed on at once as a one-element array, so subclasses always handle
            // arrays whatever the batch size.
            handleStatisticsEventsInternal(new StatisticsEvent[]{ event });
        } else {
            unhandled.add(event);
        }
    }

    //===============================================================================================

    protected abstract void handleStatisticsEvents(StatisticsEvent[] events);

    public abstract void reset();

    //===============================================================================================

    public void setActive(boolean active) {
        // The flush runs on any call, whether active becomes true or false, whenever events are
        // queued.
        this.active = active;
        if (!unhandled.isEmpty()) {
            // The queue is copied to an array before handling and cleared only afterwards, so a
            // failing handler still empties it.
            handleStatisticsEventsInternal(unhandled.toArray(new StatisticsEvent[0]));
            unhandled.clear();
        }
    }

    //===============================================================================================

    /**
     * Допустимое для обработки событие? Переопределить при необходимости т.к. по умолчанию все отвечают да.
     */
    protected boolean accepted(StatisticsEvent event) {
        return true;
    }

}
