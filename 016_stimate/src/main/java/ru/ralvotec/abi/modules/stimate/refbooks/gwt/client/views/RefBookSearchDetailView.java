/*
 * Shows reference-book search filters as an editable property grid and reports the filled-in ones.
 * The filters array is flat, and each entry's depth places it under the nearest earlier entry that
 * is one level shallower, so fillProperties turns the list into a tree. Every row is a
 * FilterProperty that points back into filters by index and keeps the typed text. The search
 * button only calls the supplied SearchHandler, which is expected to read getFilterValues to get
 * an id/value pair for each non-empty filter.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Strings;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent.SelectHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FieldValue;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class RefBookSearchDetailView extends CompositeLayout {

	public interface SearchHandler {
		void onSearch();
	}
	
	/**
	 * One grid row per filter, found by its position in filters. The name and read-only flag come
	 * from that metadata, and the row offers text editing with no state box.
	 */
	private class FilterProperty implements Property {
		private final int index;
		private String value;
		FilterProperty(int index) {
			super();
			this.index = index;
		}
		@Override
		public String getName() {
			return filters[index].getFieldName();
		}
		@Override
		public Object getValue() {
			return value;
		}
		@Override
		public void setValue(Object value) {
			// A non-string value clears the filter, so getFilterValues then leaves it out.
			if( value instanceof String) 
				this.value = (String)value;
			else
				this.value = null;
		}
		@Override
		public Object[] getValues() {
			return null;
		}
		@Override
		public EditStyle getEditStyle() {
			return EditStyle.Text;
		}
		@Override
		public boolean isReadOnly() {
			return !filters[index].isEditable();
		}
		public int getIndex() {return index;}


		public StateBoxState getStateValue() {
			return null;
		}
		public void setStateValue(final StateBoxState value) {
		}
		public List<StateBoxState> getAllowedStates() {
			return null;
		}
		@Override
		public boolean hasStateBox() {
			return false;
		}
	}
	private final ParamMetadata[] filters;
	private PropertyStore<FilterProperty> store;
	private PropertyGrid<FilterProperty> grid;
	public RefBookSearchDetailView(ParamMetadata[] filters, final SearchHandler handler) {
		super();
		this.filters = filters;
		store = new PropertyStore<FilterProperty>(new ModelKeyProvider<FilterProperty>() {

			@Override
			public String getKey(FilterProperty prop) {
				// Rows are keyed by filter id, and fillProperties looks up parent rows by that
				// key, so ids need to differ across filters.
				return RefBookSearchDetailView.this.filters[prop.getIndex()].getId();
			}
		});
		// Auto-commit lets grid edits reach the FilterProperty values that getFilterValues reads.
		store.setAutoCommit(true);
		fillProperties();
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		grid = new PropertyGrid<>(store);
		grid.collapseAll();
		container.add(grid, new VerticalLayoutData(1, 1));
		VerticalLayoutContainer toolContainer = new VerticalLayoutContainer();
		final TextButton searchButton = new TextButton("Найти");
		searchButton.addSelectHandler(new SelectHandler() {
			
			@Override
			public void onSelect(SelectEvent event) {
				handler.onSearch();
				
			}
		});
		toolContainer.add( searchButton, new VerticalLayoutData(1, -1, new Margins(10)));
		toolContainer.addStyleName(ThemeStyles.get().style().borderBottom());
		toolContainer.addStyleName(AbiCommonResources.CSS.toolbarBackground());
		container.add(toolContainer, new VerticalLayoutData(1, -1));
		initWidget(container);
	}
	/**
	 * The stack holds the indexes of the current ancestors, and its size matches the depth of the
	 * last entry. For depths [0,1,1,0], entry 0 is a root, entry 1 pushes 0 and becomes its child,
	 * entry 2 keeps the stack and is also a child of 0, and entry 3 pops back to a root. One
	 * deeper step pushes only the previous index.
	 */
	private void fillProperties() {
		Stack<Integer> parents = new Stack<>();
		for( int i = 0; i<filters.length; i++) {
			if( i> 0) {
				if( filters[i].getDeep() > parents.size())
					parents.push(i - 1);
				else
					while( filters[i].getDeep() < parents.size())
						parents.pop();
			}
			if( parents.size()>0) {
				// The parent index is always lower than i, so its row is already in the store.
				FilterProperty parentFilter = store.findModelWithKey(filters[parents.peek()].getId());
				store.add(parentFilter, new FilterProperty(i));
			} else
				store.add(new FilterProperty(i));
		}
	}
	/**
	 * Collects every row whose text is neither null nor empty, paired with its filter id, in the
	 * order store.getAll returns them.
	 */
	public FieldValue[] getFilterValues() {
		List<FieldValue> result = new ArrayList<>();
		for( FilterProperty item: store.getAll()) {
			String value = (String)item.getValue();
			if( !Strings.isNullOrEmpty(value))
				result.add(new FieldValue(filters[item.getIndex()].getId(), value));
		}
		return result.toArray(new FieldValue[0]);
	}
}
