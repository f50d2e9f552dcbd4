package ru.ralvotec.abi.common.gwt.client.widgets.tips;

import com.sencha.gxt.theme.base.client.tips.TipDefaultAppearance;
import com.sencha.gxt.widget.core.client.tips.Tip;

/**
 * Tip appearance of the Abi theme.
 */
public interface AbiTipAppearance extends Tip.TipAppearance {

    public interface AbiTipStyle extends TipDefaultAppearance.TipStyle {
    }

}
