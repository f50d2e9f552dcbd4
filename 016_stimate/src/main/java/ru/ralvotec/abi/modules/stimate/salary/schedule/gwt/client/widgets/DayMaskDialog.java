/*
 * Shows a modal dialog where the user picks day kinds, day types and weekdays as check boxes, each
 * box tied to one bit of an integer mask. The starting mask comes from the context's old value as
 * a decimal string and decides which boxes start checked. The left column (container1) holds kinds
 * and types and the right column (container2) holds weekdays. On OK the hide handler adds up the
 * bits of all checked boxes in both columns and writes the sum back to the context as a decimal
 * string. On Cancel the context is left untouched.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets;

import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;

public class DayMaskDialog extends Dialog {

    private final RpcRequest request;
    /**
     * Parsed once in the constructor; a null old value becomes 0, so every box starts unchecked.
     */
    private final int oldValue;
    /**
     * Filled only when OK is pressed, by summing the bits of the checked boxes.
     */
    private int value;

    private final DayMaskContext dayMaskContext;

    /**
     * Every mask is a distinct single bit: kinds use bits 28–29, types bits 24–27 and weekdays
     * bits 16–22. Because no two masks overlap, adding them gives the same result as a bitwise OR.
     */
    int dayMaskCharging = 0x10000000;
    int dayMaskFree = 0x20000000;
    int dayMaskNormal = 0x01000000;
    int dayMaskFeast = 0x02000000;
    int dayMaskDayOff = 0x04000000;
    int dayMaskBefore = 0x08000000;
    int dayMaskMonday = 0x00010000;
    int dayMaskTuesday = 0x00020000;
    int dayMaskWednesday = 0x00040000;
    int dayMaskThursday = 0x00080000;
    int dayMaskFriday = 0x00100000;
    int dayMaskSaturday = 0x00200000;
    int dayMaskSunday = 0x00400000;

    /**
     * Both columns must be built before the hide handler runs, because it walks their children to
     * read the choices.
     */
    VerticalLayoutContainer container1 = new VerticalLayoutContainer();
    VerticalLayoutContainer container2 = new VerticalLayoutContainer();

    public DayMaskDialog(final DayMaskContext dayMaskContext) {
        this.dayMaskContext = dayMaskContext;
        // The old value must already be set here, since createDialog, called a few lines below,
        // checks each box against it.
        oldValue = dayMaskContext.getOldValue() == null ? 0 : Integer.parseInt(dayMaskContext.getOldValue());
        setWidth(300);
        setHeight(250);

        addDialogHideHandler(this::onDialogHide);

        setHideOnButtonClick(true);
        setClosable(false);
        setModal(true);
        setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
        setHeadingText("Маска типов дней");
        add(createDialog());

        request = new RpcRequest("schedule", "SetWorkModeValues");
        request.setEmptyCommand();
    }

    private void onDialogHide(DialogHideEvent event) {
        // Only OK produces a new value; Cancel leaves the context unchanged.
        if (event.getHideButton().equals(PredefinedButton.OK)) {
            for (int i = 0; i < container1.getWidgetCount(); i ++) {
                // The HTML headings and spacers are skipped here, so only check boxes add to the
                // sum. For example, with Normal and Monday checked the sum is 0x01000000 +
                // 0x00010000 = 16842752.
                if (container1.getWidget(i) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) container1.getWidget(i);
                    if (cb.getValue()) {
                        // A box with no stored mask counts as 0 and adds nothing.
                        String v = cb.getData("value") != null ? cb.getData("value").toString() : "0";
                        value += Integer.parseInt(v);
                    }
                }
            }
            for (int i = 0; i < container2.getWidgetCount(); i ++) {
                if (container2.getWidget(i) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) container2.getWidget(i);
                    if (cb.getValue()) {
                        String v = cb.getData("value") != null ? cb.getData("value").toString() : "0";
                        value += Integer.parseInt(v);
                    }
                }
            }
            dayMaskContext.setNewValue(String.valueOf(value));
        }
    }

    private CheckBox newCheckBox(String title, int value) {
        CheckBox cb = new CheckBox(title);
        cb.setData("value", value);
        // A box starts checked when its bit is set in the old value. All masks are positive and
        // fit below the sign bit, so a test of greater than zero is correct. For example, an old
        // value of 16842752 checks Normal and Monday.
        cb.setValue((value & oldValue) > 0);
        return cb;
    }

    private HorizontalLayoutContainer createDialog() {
        container1.add(new HTML("<b>Виды дней</b>"));
        container1.add(newCheckBox("Отработанные", dayMaskCharging));
        container1.add(newCheckBox("Неотработанные", dayMaskFree));
        container1.add(new HTML("<br>"));
        container1.add(new HTML("<b>Типы дней</b>"));
        container1.add(newCheckBox("Обычный", dayMaskNormal));
        container1.add(newCheckBox("Праздничный", dayMaskFeast));
        container1.add(newCheckBox("Выходной", dayMaskDayOff));
        container1.add(newCheckBox("Предпраздничный", dayMaskBefore));

        container2.add(new HTML("<b>Дни недели</b>"));
        container2.add(newCheckBox("Понедельник", dayMaskMonday));
        container2.add(newCheckBox("Вторник", dayMaskTuesday));
        container2.add(newCheckBox("Среда", dayMaskWednesday));
        container2.add(newCheckBox("Четверг", dayMaskThursday));
        container2.add(newCheckBox("Пятница", dayMaskFriday));
        container2.add(newCheckBox("Суббота", dayMaskSaturday));
        container2.add(newCheckBox("Воскресенье", dayMaskSunday));

        HorizontalLayoutContainer mainContainer = new HorizontalLayoutContainer();
        mainContainer.add(container1);
        mainContainer.add(container2);
        return mainContainer;
    }
}
