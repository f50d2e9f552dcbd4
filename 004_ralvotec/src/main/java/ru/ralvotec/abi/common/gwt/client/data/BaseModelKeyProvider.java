/*
 * Gives each model its store key as the string form of its id through one shared instance; a null
 * model gets a null key.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import com.sencha.gxt.data.shared.ModelKeyProvider;

import ru.ralvotec.abi.data.model.BaseModel;

public class BaseModelKeyProvider implements ModelKeyProvider<BaseModel> {
	
	private final static BaseModelKeyProvider instance = new BaseModelKeyProvider();
	
	public static BaseModelKeyProvider get() {
		return instance;
	}

	@Override
	public String getKey(BaseModel item) {
		// A model whose getId() returns null makes this line throw a NullPointerException.
		return item != null? item.getId().toString() : null;
	}

}
