/*
 * Message box whose buttons come from the custom StimatePredefinedButton set, and which reports
 * which of those buttons closed it. setPredefinedButtons rebuilds the button bar and tags each
 * button with its enum constant's name as the item id. A click goes through onButtonPressed, which
 * holds the button in hideButton only while hide runs. hide then fires StimateDialogHideEvent with
 * the matching constant, or with null when the box was closed some other way, to listeners added
 * through addStimateDialogHideHandler.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.MessageBox;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;

public class StimateMessageBox extends MessageBox {
    /**
     * Holds the current button set in display order; setPredefinedButtons replaces it as a whole.
     */
    private final List<StimateDialogButtons.StimatePredefinedButton> buttons = new ArrayList<>();
    /**
     * Кнопка, нажатая в обработчике <code>onButtonPressed</code>;
     * используется в методе <code>hide</code> для определения нажатой кнопки
     */
    private TextButton hideButton;

    /**
     * One select handler is shared by every created button, and it casts the event source to
     * TextButton.
     */
    private final SelectEvent.SelectHandler handler = new SelectEvent.SelectHandler() {
        @Override
        public void onSelect(SelectEvent event) {
            onButtonPressed((TextButton)event.getSource());
        }
    };

    public StimateMessageBox(String headingHtml) {
        super(headingHtml);
    }

    /**
     * Focus moves to the first new button only when no focus widget is set or when the current one
     * sits in the button bar about to be cleared. A focus widget elsewhere in the dialog is kept.
     * An empty list leaves the bar empty and focus unchanged.
     */
    protected void createThisButtons() {
        Widget focusWidget = getFocusWidget();
        boolean focus = focusWidget == null;

        if (!focus) {
            // make sure the focus widget is contained in the button set
            int idx = getButtonBar().getWidgetIndex(focusWidget);
            focus = idx != -1;
        }

        getButtonBar().clear();

        for (int i = 0; i < buttons.size(); i++) {
            StimateDialogButtons.StimatePredefinedButton b = buttons.get(i);
            TextButton tb = new TextButton(StimateDialogButtons.getText(b));
            // The enum name is stored as the item id so getThisPredefinedButton can map the button
            // back with valueOf.
            tb.setItemId(b.name());

            tb.addSelectHandler(handler);
            if ((focus) && (i == 0)) {
                setFocusWidget(tb);
            }
            addButton(tb);
        }
    }
    @Override
    protected void onButtonPressed(TextButton textButton) {
        // Hiding happens for the base CLOSE button or when hide-on-click is on; otherwise the
        // click has no effect here. hideButton is reset afterwards, so a later hide from elsewhere
        // reports null.
        if ((textButton == getButton(Dialog.PredefinedButton.CLOSE)) || (isHideOnButtonClick())) {
            hideButton = textButton;
            hide();
            hideButton = null;
        }
    }
    public void setPredefinedButtons(StimateDialogButtons.StimatePredefinedButton... buttons) {
        this.buttons.clear();
        for(StimateDialogButtons.StimatePredefinedButton b: buttons) {
            this.buttons.add(b);
        }

        createThisButtons();
    }

    @Override
    public void hide(){
        // Visibility is captured before super.hide so the event fires only on a real change from
        // shown to hidden, not on repeated calls or when hiding did not happen.
        boolean hidePossible = !hidden;
        super.hide();
        if (hidePossible && hidden) {
            StimateDialogButtons.StimatePredefinedButton predefinedButton;
            if (hideButton == null)
                predefinedButton = null;
            else
                predefinedButton = getThisPredefinedButton(hideButton);
            fireEvent(new StimateDialogHideEvent(predefinedButton));
        }
    }
    /**
     * Returns null when the item id is not the name of a constant.
     */
    public StimateDialogButtons.StimatePredefinedButton getThisPredefinedButton(TextButton textButton){
        StimateDialogButtons.StimatePredefinedButton predefinedButton;
        try{
            predefinedButton = StimateDialogButtons.StimatePredefinedButton.valueOf(textButton.getItemId());
        } catch (IllegalArgumentException e) {
            // Кнопка не из набора предопределённых - ничего не возвращаем
            predefinedButton = null;
        }
        return predefinedButton;
    }

    public HandlerRegistration addStimateDialogHideHandler(StimateDialogHideEvent.StimateDialogHideHandler handler){
        return addHandler(handler, StimateDialogHideEvent.getType());
    }
}
