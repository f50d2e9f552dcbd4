/*
 * Bundles the reference-book UI images and stylesheet into one generated resource, and injects the
 * stylesheet into the page once. GWT.create builds INSTANCE, and the _injected initializer then
 * calls ensureInjected on its css(), so any access to these static fields injects the styles.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface RefBooksResources extends ClientBundle {

	interface Styles extends CssResource {
		String showHistory();
		String showHistoryBG();
		String showHistoryBGOver();
	}

	public static final RefBooksResources INSTANCE = GWT.create(RefBooksResources.class);
	/**
	 * The array initializer forces ensureInjected to run during interface initialization, right
	 * after INSTANCE is created. Repeated calls to ensureInjected do not inject the stylesheet
	 * twice.
	 */
	public static final boolean[] _injected = {INSTANCE.css().ensureInjected()};
	
	@Source("showHistory.png")
	ImageResource showHistory();
	@Source("showHistoryOver.png")
	ImageResource showHistoryOver();
	@Source("refbook.png")
	ImageResource refbook();
	@Source("filterRemove.png")
	ImageResource filterRemove16();
	@Source("RefBooks.css")
	Styles css();

	
}
