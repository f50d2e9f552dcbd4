/*
 * Names three StimateIcon constants built from fixed numeric arguments, and the private
 * constructor keeps the class a holder of constants only.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;

public final class StimateIcons {

    public static final StimateIcon SUM_ICON = new StimateIcon(16, 24);

    public static final StimateIcon CONFIG_REG_ICON = new StimateIcon(16, 28);

    public static final StimateIcon DATA_REG_ICON = new StimateIcon(16, 55);

    private StimateIcons() {

    }

}
