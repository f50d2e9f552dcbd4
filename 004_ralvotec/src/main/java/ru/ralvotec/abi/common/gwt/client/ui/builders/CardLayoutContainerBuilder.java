/*
 * Adds widgets to one card layout container made with the builder; build() returns that same
 * container on every call, so later additions still reach it.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;

public class CardLayoutContainerBuilder implements Builder<CardLayoutContainer> {

	private CardLayoutContainer container = new CardLayoutContainer();

	public CardLayoutContainerBuilder add(Widget widget) {
		container.add(widget);
		return this;
	}

	@Override
	public CardLayoutContainer build() {
		return container;
	}

	/**
	 * Builds the nested builder right away and adds its widget as the next card.
	 */
	public CardLayoutContainerBuilder add(Builder<? extends Widget> builder) {
		container.add(builder.build());
		return this;
		
	}

}
