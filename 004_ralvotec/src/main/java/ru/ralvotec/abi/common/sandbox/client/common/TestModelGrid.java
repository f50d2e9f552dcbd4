/*
 * A GXT grid of TestModel rows with eight fixed columns, each 80 pixels wide and bound to a value
 * provider from TestModelProperties. The no-argument constructor fills a new store, keyed by the
 * model id provider, with twenty sample rows built once when the class loads. The other
 * constructor shows whatever store the caller passes.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.ArrayList;
import java.util.List;

public class TestModelGrid extends Grid<TestModel> {
	
	/**
	 * Built once in the static block and added to each store that createStore makes.
	 */
	private static final List<TestModel> TEST_DATA = new ArrayList<>();
	
	static  {
		for(int i=0; i<20; i++){
			// Every value comes from the loop index, so row 3 carries the number 3 and strings
			// such as "User3" and "email3".
			TEST_DATA.add(new TestModel(Integer.toString(i), "User" + i, i, "firstName" + i, "lastName" + i, "middleName" + i, "email" + i, "url" + i, "birthDay" + i));
		}
	}

	public TestModelGrid() {
		super(createStore(), createColumnModel());
	}

	public TestModelGrid(ListStore<TestModel> store) {
		super(store, createColumnModel());
	}

	private static ListStore<TestModel> createStore() {
		// Rows are keyed through the id provider, so the store tells rows apart by that key.
		final ListStore<TestModel> result = new ListStore<>(TestModelProperties.INSTANCE.id());
		result.addAll(TEST_DATA);
		return result;
	}
	
	private static ColumnModel<TestModel> createColumnModel() {
	    final TestModelProperties properties = TestModelProperties.INSTANCE;
	    final List<ColumnConfig<TestModel, ?>> l = new ArrayList<>();
	    final int columnWidth = 80;
	    final ColumnConfig<TestModel, String> cc1 = new ColumnConfig<>(properties.name(), columnWidth, "Name");
	    l.add(cc1);
	    final ColumnConfig<TestModel, Integer> cc2 = new ColumnConfig<>(properties.age(), columnWidth, "Age");
	    l.add(cc2);
	    l.add(new ColumnConfig<>(properties.firstName(), columnWidth, "First Name"));
	    l.add(new ColumnConfig<>(properties.lastName(), columnWidth, "Last Name"));
	    l.add(new ColumnConfig<>(properties.middleName(), columnWidth, "Midle Name"));
	    l.add(new ColumnConfig<>(properties.email(), columnWidth, "Email"));
	    l.add(new ColumnConfig<>(properties.url(), columnWidth, "Url"));
	    l.add(new ColumnConfig<>(properties.birthDay(), columnWidth, "Birth Day"));
	    
	    return new ColumnModel<>(l);
	}
	
	/**
	 * Unchecked cast: the caller picks N, and it has to match the column's value type. For
	 * example, index 0 (Name) needs String and index 1 (Age) needs Integer. A wrong N fails only
	 * later, where a value is actually used.
	 */
	@SuppressWarnings("unchecked")
	public <N> ColumnConfig<TestModel, N> getColumn(int index){
		return (ColumnConfig<TestModel, N>)getColumnModel().getColumn(index);
	}
	
}
