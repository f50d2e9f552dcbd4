/*
 * Contract for supplying a cell's list values and edit actions. Every method takes a load config
 * whose id names what is being loaded or edited.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.loader.ListLoadConfig;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface AblScriptCellDataProvider<C extends AblScriptCellDataProvider.LoadConfig> {
	public interface LoadConfig extends ListLoadConfig {
		String getId();

		void setId(String id);
	}

	void getListValue(C config, AsyncCallback<RecordValue[]> callback);

	boolean isBadLoadconfig(C config);

	void closeUpList(C config, RecordValue value);

	void editField(C config, Runnable edit);

	void tryEditField(C config);
}
