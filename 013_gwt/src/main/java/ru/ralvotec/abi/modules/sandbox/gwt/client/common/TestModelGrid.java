/*
 * Builds a GXT grid of `TestModel` rows with eight fixed columns, each 80 pixels wide. The
 * no-argument constructor fills a new store with the 20 sample rows built once in the static
 * block. The other constructor shows a store the caller provides. Both get their column model from
 * a static helper, because values passed to `super` must be computed before the instance exists.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.common;

import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid for test purposes and examples
 *
 */
public class TestModelGrid extends Grid<TestModel> {
	
	/**
	 * Simple data for grid
	 */
	private static final List<TestModel> TEST_DATA = new ArrayList<>();
	static
	{
		// Row i passes i, "User"+i and i, then field-name strings with i appended; row 3, for
		// example, carries "email3".
		for (int i = 0; i < 20; i++) {
			TEST_DATA.add(new TestModel(
					i, "User"+i,i,
					"firstName"+i,
					"lastName"+i, 
					"middleName"+i,
					"email"+i, 
					"url"+i,
					"birthDay"+i));
		}
	}
	
	
	public TestModelGrid() {
		super(createStore(), createColumnModel());
	}
	
	public TestModelGrid(ListStore<TestModel> store) {
		super(store, createColumnModel());
	}
	
	private static ListStore<TestModel> createStore()
	{
		// Rows are keyed by the `id()` key provider.
		ListStore<TestModel> result = new ListStore<TestModel>(
				TestModelProperties.INSTANCE.id());
		// Each call builds a new store holding the same 20 entries.
		result.addAll(TEST_DATA);
		return result;
	}
	
	private static ColumnModel<TestModel> createColumnModel()
	{
		TestModelProperties properties = TestModelProperties.INSTANCE;
		// The order of adds fixes the column indices that `getColumn` uses: 0 is Name, 1 is Age,
		// and so on up to 7, Birth Day.
		List<ColumnConfig<TestModel,?>> l = new ArrayList<>();
		
		int columnWidth = 80;
		ColumnConfig<TestModel, String> cc1 = new ColumnConfig<>(properties.name(), columnWidth, "Name");
		l.add(cc1);
		ColumnConfig<TestModel,Integer> cc2 = new ColumnConfig<>(properties.age(), columnWidth, "Age");
		l.add(cc2);
		l.add(new ColumnConfig<TestModel,String>(properties.firstName(), columnWidth, "First Name") );
		l.add(new ColumnConfig<TestModel,String>(properties.lastName(), columnWidth, "Last Name") );
		l.add(new ColumnConfig<TestModel,String>(properties.middleName(), columnWidth, "Midle Name") );
		l.add(new ColumnConfig<TestModel,String>(properties.email(), columnWidth, "Email") );
		l.add(new ColumnConfig<TestModel,String>(properties.url(), columnWidth, "Url") );
		l.add(new ColumnConfig<TestModel,String>(properties.birthDay(), columnWidth, "Birth Day") );
		
		
		ColumnModel<TestModel> cm = new ColumnModel<>(l);
		return cm;
	}

	
	/**
	 *  Convenience method
	 * @param i column number
	 * @return column config at the given index
	 */
	public <N> ColumnConfig<TestModel,N> getColumn(int i) {
		// N is unchecked; if the caller picks the wrong value type, a `ClassCastException` is
		// thrown where the config is used.
		return getColumnModel().getColumn(i);
	}
	
}
