package ru.ralvotec.abi.modules.sandbox.gwt.client.common;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;

/**
 * Property access interface to TestModel. This interface is used to eliminate
 * hardcode when accessing data in JS 
 *
 */
interface TestModelProperties extends PropertyAccess<TestModel> {
	/**
	 * Implemented by GXT deferred binding from the method names, which must match TestModel
	 * property names.
	 */
	TestModelProperties INSTANCE = GWT.create(TestModelProperties.class);
	
	/**
	 * Supplies the store key; rows with equal ids count as the same row.
	 */
	ModelKeyProvider<TestModel> id();
  
	ValueProvider<TestModel,String> name();
	ValueProvider<TestModel, Integer> age();
	ValueProvider<TestModel, String> firstName();
	ValueProvider<TestModel, String> lastName();
	ValueProvider<TestModel, String> middleName();
	ValueProvider<TestModel, String> email();
	ValueProvider<TestModel, String> url();
	ValueProvider<TestModel, String> birthDay();
}
