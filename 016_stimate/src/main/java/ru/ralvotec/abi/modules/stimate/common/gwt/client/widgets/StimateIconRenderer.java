/*
 * Renders a StimateIcon as image HTML, choosing the image resource through StimateIconsHelper by
 * the icon's width, height and index.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.ui.AbstractImagePrototype;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;

public class StimateIconRenderer extends AbstractSafeHtmlRenderer<StimateIcon> {
	@Override
	public SafeHtml render(StimateIcon value) {
		// A null value throws NullPointerException at the first getter.
		return AbstractImagePrototype.create(StimateIconsHelper.getImageResource(value.getWidth(), value.getHeight(), value.getIndex())).getSafeHtml();
	}
}
