/*
 * Extends the GXT date picker with four shortcut buttons that set the value to the start or end of
 * the current month or year. The constructor replaces the contents of the today-button container
 * with these buttons, placed around the existing today button. The buttons are placed straight
 * into the DOM, so the attach, detach, enable and disable overrides pass each of those lifecycle
 * steps on to all four. Each shortcut works from the current date, not from the month the picker
 * is showing.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.DatePicker;
import com.sencha.gxt.widget.core.client.button.TextButton;

public class AbiDatePicker extends DatePicker {
    private TextButton startMonthBtn = new TextButton();
    private TextButton endMonthBtn = new TextButton();

    private TextButton startYearBtn = new TextButton();
    private TextButton endYearBtn = new TextButton();

    public AbiDatePicker() {
        this(GWT.<AbiDatePickerAppearance>create(AbiDatePickerAppearance.class));
    }

    public AbiDatePicker(AbiDatePickerAppearance appearance) {
        super(appearance);
        addButtons(appearance);
    }

    /**
     * Empties the container found by the appearance selector, then appends buttons in the order
     * start of year, start of month, today, end of month, end of year. The append calls are
     * interleaved with the button setup, so the append order, not the setup order, fixes the
     * layout. todayBtn is the base class button and is put back after the clear.
     */
    private void addButtons(AbiDatePickerAppearance appearance) {
        XElement parent = getElement().selectNode(appearance.todayButtonSelector());
        parent.removeAllChildren();

        startMonthBtn.setIcon(appearance.getLeftMonthIcon());
        startMonthBtn.setToolTip("Начало месяца");
        startMonthBtn.addSelectHandler(e -> selectFirstDateOfMonth());
        parent.appendChild(startYearBtn.getElement());
        endMonthBtn.setIcon(appearance.getRightMonthIcon());
        endMonthBtn.setToolTip("Конец месяца");
        endMonthBtn.addSelectHandler(e -> selectLastDateOfMonth());
        parent.appendChild(startMonthBtn.getElement());
        parent.appendChild(todayBtn.getElement());
        startYearBtn.setIcon(appearance.getLeftYearIcon());
        startYearBtn.setToolTip("Начало года");
        startYearBtn.addSelectHandler(e -> selectFirstDateOfYear());
        parent.appendChild(endMonthBtn.getElement());
        endYearBtn.setIcon(appearance.getRightYearIcon());
        endYearBtn.setToolTip("Конец года");
        endYearBtn.addSelectHandler(e -> selectLastDateOfYear());
        parent.appendChild(endYearBtn.getElement());
    }

    /**
     * The added buttons are not logical children of the picker, so they are attached here after
     * the base children; a widget that is not attached does not receive browser events, so their
     * select handlers would not fire.
     */
    @Override
    protected void doAttachChildren() {
        super.doAttachChildren();
        ComponentHelper.doAttach(startMonthBtn);
        ComponentHelper.doAttach(endMonthBtn);
        ComponentHelper.doAttach(startYearBtn);
        ComponentHelper.doAttach(endYearBtn);
    }

    /**
     * Mirrors doAttachChildren, so the buttons are detached along with the picker.
     */
    @Override
    protected void doDetachChildren() {
        super.doDetachChildren();
        ComponentHelper.doDetach(startMonthBtn);
        ComponentHelper.doDetach(endMonthBtn);
        ComponentHelper.doDetach(startYearBtn);
        ComponentHelper.doDetach(endYearBtn);
    }

    /**
     * Enable and disable are passed on so the shortcut buttons follow the picker's state.
     */
    @Override
    protected void onEnable() {
        super.onEnable();
        startMonthBtn.enable();
        endMonthBtn.enable();
        startYearBtn.enable();
        endYearBtn.enable();
    }

    @Override
    protected void onDisable() {
        super.onDisable();
        startMonthBtn.disable();
        endMonthBtn.disable();
        startYearBtn.disable();
        endYearBtn.disable();
    }

    /**
     * new DateWrapper() is the current moment, so this picks the first day of the current month
     * whatever month is displayed.
     */
    private void selectFirstDateOfMonth() {
        setValue(new DateWrapper().getFirstDayOfMonth().asDate());
    }

    private void selectLastDateOfMonth() {
        setValue(new DateWrapper().getLastDateOfMonth().asDate());
    }

    /**
     * Month indexes are zero-based, so month 0, day 1 is the first of January of the given year.
     */
    private DateWrapper getFirstDayOfYear(DateWrapper dateWrapper) {
        return new DateWrapper(dateWrapper.getFullYear(), 0, 1);
    }

    private void selectFirstDateOfYear() {
        setValue(getFirstDayOfYear(new DateWrapper()).asDate());
    }

    /**
     * Month 11, day 31 is the last day of December of the given year.
     */
    private DateWrapper getLastDayOfYear(DateWrapper dateWrapper) {
        return new DateWrapper(dateWrapper.getFullYear(), 11, 31);
    }

    private void selectLastDateOfYear() {
        setValue(getLastDayOfYear(new DateWrapper()).asDate());
    }


    public interface AbiDatePickerAppearance extends DatePickerAppearance {
        /**
         * Renders the date picker contents.
         *
         * @param sb the {@link SafeHtmlBuilder} used to construct the contents
         */
        void render(SafeHtmlBuilder sb);
        ImageResource getLeftMonthIcon();

        ImageResource getRightMonthIcon();

        ImageResource getLeftYearIcon();

        ImageResource getRightYearIcon();


    }
}
