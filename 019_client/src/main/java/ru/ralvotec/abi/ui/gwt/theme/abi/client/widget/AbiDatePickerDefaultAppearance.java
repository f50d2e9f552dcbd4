/*
 * Supplies the date picker look by reusing the GXT Blue date picker appearance and adding the four
 * month and year navigation icons that AbiDatePickerAppearance requires. The images live in a GWT
 * client bundle that is created once per appearance instance, and each getter returns the matching
 * bundle entry.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.blue.client.widget.BlueDatePickerAppearance;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiDatePicker.AbiDatePickerAppearance;

/**
 * Date picker appearance of the theme: the stock picker plus the icons of the start and end of month
 * and year buttons that {@link ru.ralvotec.abi.common.gwt.client.widgets.AbiDatePicker} adds.
 */
public class AbiDatePickerDefaultAppearance extends BlueDatePickerAppearance implements AbiDatePickerAppearance {

    public interface AbiDatePickerIcons extends ClientBundle {
        @ClientBundle.Source("leftMonth.png")
        ImageResource leftMonth();

        @ClientBundle.Source("rightMonth.png")
        ImageResource rightMonth();

        @ClientBundle.Source("leftYear.png")
        ImageResource leftYear();

        @ClientBundle.Source("rightYear.png")
        ImageResource rightYear();
    }

    /**
     * GWT.create binds the bundle interface to a generated implementation; all four getters share
     * this one instance.
     */
    private final AbiDatePickerIcons icons = GWT.create(AbiDatePickerIcons.class);

    @Override
    public ImageResource getLeftMonthIcon() {
        return icons.leftMonth();
    }

    @Override
    public ImageResource getRightMonthIcon() {
        return icons.rightMonth();
    }

    @Override
    public ImageResource getLeftYearIcon() {
        return icons.leftYear();
    }

    @Override
    public ImageResource getRightYearIcon() {
        return icons.rightYear();
    }
}
