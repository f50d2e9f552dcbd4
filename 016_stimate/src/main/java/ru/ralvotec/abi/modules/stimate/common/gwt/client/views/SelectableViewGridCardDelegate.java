/*
 * Lets a grid card answer its selection from another SelectableView, set through setDelegate,
 * instead of from its own grid. The constructor flag chooses the mode. When the flag is false,
 * each overridden method falls back to SelectableViewGridCard behaviour. When it is true, the
 * card's own grid selection changes are ignored and getSelection asks the delegate. setDelegate
 * re-fires the delegate's valid-state events on this card's widget and hands the delegate the
 * card's force-complete callback. setMainHasSupportSelection drops the current delegate and
 * reports an invalid state until a new one is set.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ValidStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.HasSupportSelection;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ForceCompleteDialogCallback;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SelectableViewGridCard;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

/**
 * Класс обеспечивает возможность использовать {@link SelectableViewGridCard}, делегируя выбор другому
 * {@link SelectableView}.
 */
public abstract class SelectableViewGridCardDelegate extends SelectableViewGridCard {
    private SelectableView delegate;

    /**
     * Fixed at construction; every override checks it to choose between delegate mode and the
     * parent's behaviour.
     */
    private boolean hasDelegate;

    /**
     * 
     * @param hasDelegate - true, если потомок класса может задействовать delegate, при false используется все как от
     *                SelectableViewGridCard
     */
    public SelectableViewGridCardDelegate(boolean hasDelegate) {
        this.hasDelegate = hasDelegate;
    }

    public SelectableView getDelegate() {
        return delegate;
    }

    @Override
    public RefBookSelectDialog.SelectionResult getSelection() {
        if (hasDelegate) {
            // Returns null while no delegate has been set, and again after
            // setMainHasSupportSelection clears it.
            return getDelegate() != null ? getDelegate().getSelection() : null;
        } else {
            return super.getSelection();
        }
    }

    @Override
    protected void onSelectionChange(SelectionChangedEvent<?> e) {
        // In delegate mode the parent's handling of grid selection events is skipped, so the
        // card's own grid cannot change what getSelection returns.
        if (!hasDelegate) {
            super.onSelectionChange(e);
        }
    }

    public void setDelegate(SelectableView delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
        // Listeners on the card see valid-state changes raised by the delegate, because each event
        // is fired again on this card's widget.
        if (delegate instanceof ValidStateChangedEvent.HasValidStateChangedEventHandlers) {
            ((ValidStateChangedEvent.HasValidStateChangedEventHandlers) delegate).addValidStateChangedEventHandler(asWidget()::fireEvent);
        }
        // The delegate receives the callback held by the parent card, so a force-complete from the
        // delegate reaches the same handler the card uses.
        if (delegate instanceof ForceCompleteDialogCallback.HasForceCompleteDialogCallback) {
            ((ForceCompleteDialogCallback.HasForceCompleteDialogCallback) delegate).setForceCompleteDialogCallback(super.getForceCompleteDialogCallback());
        }
    }

    @Override
    public void setMainHasSupportSelection(HasSupportSelection<Record> recordSetView) {
        if (hasDelegate) {
            // The delegate is cleared and a ValidStateChangedEvent(false) is fired, so listeners
            // treat the card as having no valid selection until setDelegate is called again.
            this.supportSelection = recordSetView;
            this.delegate = null;
            SelectableViewGridCardDelegate.this.asWidget().fireEvent(new ValidStateChangedEvent(false));
        } else {
            super.setMainHasSupportSelection(recordSetView);
        }
    }
}
