/*
 * Extends the shared AbiCommonResources bundle with the month date picker's stylesheet and its
 * today, previous-year and next-year icons, each in a normal and an over variant.
 * MonthDatePickerStyles supplies a matching button class name for each icon state.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public interface MonthDatePickerResources extends AbiCommonResources {

    public static final MonthDatePickerResources INSTANCE = GWT.create(MonthDatePickerResources.class);
    /**
     * Runs after INSTANCE is set, so ensureInjected works on a created bundle and puts the
     * stylesheet into the page on first use of the interface.
     */
    public static boolean[] _injected = new boolean[]{INSTANCE.css().ensureInjected()};

    @ClientBundle.Source("MonthDatePickerStyles.css")
    MonthDatePickerStyles css();

    ImageResource today();

    ImageResource todayOver();

    ImageResource prevYear();

    ImageResource prevYearOver();

    ImageResource nextYear();

    ImageResource nextYearOver();

    public interface MonthDatePickerStyles extends CssResource {

        String todayButton();

        String todayOverButton();

        String prevYearButton();

        String prevYearOverButton();

        String nextYearButton();

        String nextYearOverButton();
    }

}
