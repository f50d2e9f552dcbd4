/*
 * A GXT window that builds its button bar from a list of predefined buttons and fires a
 * StimateDialogHideEvent naming the button that closed it. Pressed buttons route through one
 * shared SelectHandler into onButtonPressed. That method records the pressed button in hideButton
 * around the call to hide(), so hide() can report it. Closing any other way, such as the window
 * tool, reports the configurable windowToolCloseButtonIdLikeStimatePredefinedButton instead.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent.SelectHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons.StimatePredefinedButton;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent.StimateDialogHideHandler;

public class StimateDialog extends Window implements StimateDialogHideEvent.HasStimateDialogHideHandlers {

    /**
     * When true, any predefined button closes the dialog. When false, only CLOSE does.
     */
    private boolean hideOnButtonClick = false;

    private final List<StimatePredefinedButton> buttons = new ArrayList<>();

    /**
     * Set only for the duration of a button-triggered hide() so the event can name that button. It
     * is null otherwise.
     */
    private TextButton hideButton;

    /**
     * Button reported in the hide event when the dialog closes without a button press. It defaults
     * to CLOSE.
     */
    private StimatePredefinedButton windowToolCloseButtonIdLikeStimatePredefinedButton = StimatePredefinedButton.CLOSE;

    /**
     * One handler is shared by all generated buttons. The pressed button is recovered from the
     * event source.
     */
    private final SelectHandler handler = new SelectHandler() {

        @Override
        public void onSelect(SelectEvent event) {
            StimateDialog.this.onButtonPressed((TextButton) event.getSource());
        }
    };

    public StimateDialog() {
        super();
        setMaximizable(true);
    }

    public StimateDialog(WindowAppearance appearance) {
        super(appearance);
        setMaximizable(true);
    }

    protected void createButtons() {
        final Widget focusWidget = getFocusWidget();
        // Focus moves to the new first button only when nothing has focus or the focus was on a
        // button about to be discarded. A focus widget set elsewhere is kept.
        final boolean focus = focusWidget == null || (focusWidget != null && getButtonBar().getWidgetIndex(focusWidget) != -1);
        buttonBar.clear();
        for (int i = 0; i < buttons.size(); i++) {
            StimatePredefinedButton b = buttons.get(i);
            // Each button's item id is the enum name, which lets getButton and getPredefinedButton
            // map between buttons and enum values.
            TextButton tb = new TextButton(StimateDialogButtons.getText(b));
            tb.setItemId(b.name());
            tb.addSelectHandler(handler);
            if (i == 0 && focus) {
                setFocusWidget(tb);
            }
            addButton(tb);
        }
    }

    protected void onButtonPressed(TextButton textButton) {
        // Clicks on buttons other than CLOSE do nothing here unless hideOnButtonClick is set.
        // Subclasses can override to react to them.
        if (textButton == getButton(StimatePredefinedButton.CLOSE) || isHideOnButtonClick()) {
            hideButton = textButton;
            hide();
            // Cleared afterwards so a later hide without a button press is not reported as this
            // button.
            hideButton = null;
        }
    }

    /**
     * Replaces the whole button list and rebuilds the bar. Passing no buttons leaves an empty bar.
     */
    public void setPredefinedButtons(StimatePredefinedButton... buttons) {
        this.buttons.clear();
        for (StimatePredefinedButton b : buttons) {
            this.buttons.add(b);
        }
        createButtons();
    }

    @Override
    public void hide() {
        // The event fires only when this call actually turned a shown window into a hidden one.
        // Repeated hide() calls, or a hide that did not take effect, fire nothing.
        final boolean hidePossible = !hidden;
        super.hide();
        if (hidePossible && hidden) {
            StimatePredefinedButton predefinedButton;
            if (hideButton == null) {
                predefinedButton = getWindowToolCloseButtonIdLikeStimatePredefinedButton();
            } else {
                // For a button from createButtons, the item id is its enum name. Any other button
                // yields null.
                predefinedButton = getPredefinedButton(hideButton);
            }
            fireEvent(new StimateDialogHideEvent(predefinedButton));
        }

    }

    public StimatePredefinedButton getPredefinedButton(TextButton textButton) {
        StimatePredefinedButton predefinedButton;
        try {
            // An item id that is not an enum name throws IllegalArgumentException, which is turned
            // into null.
            predefinedButton = StimatePredefinedButton.valueOf(textButton.getItemId());
        } catch (IllegalArgumentException e) {
            predefinedButton = null;
        }
        return predefinedButton;
    }

    public List<StimatePredefinedButton> getPredefinedButtons() {
        // Read-only view of the live list, so it reflects later setPredefinedButtons calls.
        return Collections.unmodifiableList(buttons);
    }

    @Override
    public HandlerRegistration addStimateDialogHideHandler(StimateDialogHideHandler handler) {
        return addHandler(handler, StimateDialogHideEvent.getType());
    }

    public TextButton getButton(StimatePredefinedButton predefinedButton) {
        // Looks the button up in the bar by its enum-name item id.
        return (TextButton) buttonBar.getItemByItemId(predefinedButton.name());
    }

    public void setHideOnButtonClick(boolean hideOnButtonClick) {
        this.hideOnButtonClick = hideOnButtonClick;
    }

    public boolean isHideOnButtonClick() {
        return hideOnButtonClick;
    }

    public StimatePredefinedButton getWindowToolCloseButtonIdLikeStimatePredefinedButton() {
        return windowToolCloseButtonIdLikeStimatePredefinedButton;
    }

    public void setWindowToolCloseButtonIdLikeStimatePredefinedButton(StimatePredefinedButton windowToolCloseButtonIdLikeStimatePredefinedButton) {
        this.windowToolCloseButtonIdLikeStimatePredefinedButton = windowToolCloseButtonIdLikeStimatePredefinedButton;
    }

}
