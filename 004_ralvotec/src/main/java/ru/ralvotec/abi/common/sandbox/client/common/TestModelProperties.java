/*
 * Property access for TestModel that GWT generates: INSTANCE is the generated implementation, id()
 * supplies the store key, and every other method gives a typed accessor for the model property of
 * the same name. TestModelGrid uses these accessors for its store and columns.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;

public interface TestModelProperties extends PropertyAccess<TestModel> {
	
	TestModelProperties INSTANCE = GWT.create(TestModelProperties.class);

	ModelKeyProvider<TestModel> id();

	ValueProvider<TestModel, String> name();
	ValueProvider<TestModel, Integer> age();
	
	ValueProvider<TestModel, String> firstName();
	ValueProvider<TestModel, String> lastName();
	ValueProvider<TestModel, String> middleName();
	
	ValueProvider<TestModel, String> email();
	ValueProvider<TestModel, String> url();
	
	ValueProvider<TestModel, String> birthDay();
}
