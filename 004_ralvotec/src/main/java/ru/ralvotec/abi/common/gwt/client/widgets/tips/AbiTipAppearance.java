package ru.ralvotec.abi.common.gwt.client.widgets.tips;

import com.sencha.gxt.theme.base.client.tips.TipDefaultAppearance;
import com.sencha.gxt.widget.core.client.tips.Tip;

/**
 * Оформление всплывающих подсказок приложения со значками загрузки и информации; реализация выбирается
 * темой (deferred binding).
 */
public interface AbiTipAppearance extends Tip.TipAppearance {

  interface AbiTipStyle extends TipDefaultAppearance.TipStyle {
  }

  String getLoadingIconHtml();

  String getInfoIconHtml();
}
