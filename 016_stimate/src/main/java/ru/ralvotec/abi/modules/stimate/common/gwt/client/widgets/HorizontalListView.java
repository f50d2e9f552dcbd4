/*
 * A GXT list view whose cells render each model through a caller-supplied label function. Its
 * client bundle merges its own stylesheet with the stock list view CSS; the bundle and style are
 * static and the style is injected during class initialization, so every instance shares them.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.theme.base.client.listview.ListViewDefaultAppearance;
import com.sencha.gxt.widget.core.client.ListView;

import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.widgets.StringModelCell;

public class HorizontalListView<M> extends ListView<M, M> {

	public static interface Style extends ListViewDefaultAppearance.ListViewDefaultStyle {}; 

	public interface Resources extends ListViewDefaultAppearance.ListViewDefaultResources {
		@Override
		@ClientBundle.Source({HorizontalListView.CSS, "com/sencha/gxt/theme/base/client/listview/ListView.css" })
		Style css();

		@ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
		@ClientBundle.Source("com/sencha/gxt/theme/base/client/listview/selectedBackground.gif")
		ImageResource selectedBackground();
	}
	
	private static final Resources RESOURCES = GWT.create(Resources.class);
	private static final String CSS = "HorizontalListView.css";
	private static final Style STYLE = RESOURCES.css();
	/**
	 * Evaluated during static initialization, right after STYLE is set, so the stylesheet is in
	 * the page before any instance renders.
	 */
	static
		boolean[] _injected = {
			STYLE.ensureInjected()
	};
	
	private static final class HorizontalListViewAppearance<M> extends ListViewDefaultAppearance<M> {
		HorizontalListViewAppearance() {
			super(RESOURCES);
		}
	}
	
	public HorizontalListView(ListStore<M> store, Function<M, String> labelProvider) {
		// The identity provider hands each model itself to the cell, which is why the view is
		// typed ListView<M, M>.
		super(store, new IdentityValueProvider<M>(), new HorizontalListViewAppearance<M>());
		this.setCell(new StringModelCell<M>(labelProvider));
	}

}
