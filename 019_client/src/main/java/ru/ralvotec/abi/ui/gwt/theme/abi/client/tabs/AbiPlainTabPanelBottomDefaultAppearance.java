/*
 * Bottom-placed plain tab panel: it takes the bar and strip lookups from
 * AbiTabPanelBottomAppearance but renders PlainTabPanelBottom.html, styled by the plain tab panel
 * bundle defined in AbiPlainTabPanelAppearance.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;

public class AbiPlainTabPanelBottomDefaultAppearance extends AbiTabPanelBottomAppearance implements AbiTabPanel.AbiPlainTabPanelBottomAppearance {

	/**
	 * Both templates are read from this package; render gives the normal bottom markup and
	 * renderPlain gives the plain one, which render below uses.
	 */
	public interface PlainTabPanelBottomTemplates extends BottomTemplate {
		@Override
		@XTemplate(source = "TabPanelBottom.html")
		public SafeHtml render(TabPanelStyle style);

		@XTemplate(source = "PlainTabPanelBottom.html")
		public SafeHtml renderPlain(AbiPlainTabPanelAppearance.BluePlainTabPanelStyle style);
	}

	protected PlainTabPanelBottomTemplates template;
	/**
	 * Kept as the plain bundle type so render can pass its BluePlainTabPanelStyle to renderPlain.
	 */
	protected AbiPlainTabPanelAppearance.AbiPlainTabPanelResources resources;

	public AbiPlainTabPanelBottomDefaultAppearance() {
		this(GWT.<AbiPlainTabPanelAppearance.AbiPlainTabPanelResources> create(AbiPlainTabPanelAppearance.AbiPlainTabPanelResources.class), GWT.<PlainTabPanelBottomTemplates> create(PlainTabPanelBottomTemplates.class),
				GWT.<ItemTemplate> create(ItemTemplate.class));
	}

	public AbiPlainTabPanelBottomDefaultAppearance(AbiPlainTabPanelAppearance.AbiPlainTabPanelResources resources, PlainTabPanelBottomTemplates template, ItemTemplate itemTemplate) {
		// The plain bundle can be passed up because AbiPlainTabPanelResources extends
		// AbiTabPanelResources.
		super(resources, template, itemTemplate);
		this.resources = resources;
		this.template = template;
	}

	public void render(SafeHtmlBuilder builder) {
		// style() is called on each render instead of being cached in a field.
		builder.append(template.renderPlain(resources.style()));
	}
}
