/*
 * Adapts a paging, filtering list loader to a fetch supplied by a subclass. load takes the offset,
 * the limit and a "query" filter from the load config and passes them to doLoad, then wraps the
 * returned array as a page result. A subclass implements only doLoad and reports through its
 * callback.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.PagingLoadResultBean;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.shared.util.Lists;

public abstract class RecordValuesRpcProxy extends RpcProxy<FilterPagingLoadConfig, PagingLoadResultBean<RecordValue>> {

	/**
	 * Receives the page window and the query text, which is null when no "query" filter is
	 * present, and reports the values through the callback.
	 */
	protected abstract void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> stringsCallback);

   @Override
   public void load(FilterPagingLoadConfig loadConfig, final AsyncCallback<PagingLoadResultBean<RecordValue>> callback) {
	   String query = null;
	   List<FilterConfig> filters = loadConfig.getFilters();
	   if (!Lists.isNullOrEmpty(filters)) {
		   // When several filters have the field "query", the last one wins.
		   for (FilterConfig filter : filters) {
			   if (("query".equals(filter.getField()))) {
				   query = filter.getValue();
			   }
		   }
	   }
	   RecordSetPageInfo pageInfo = new RecordSetPageInfo();
	   pageInfo.setOffset(loadConfig.getOffset());
	   pageInfo.setLimit(loadConfig.getLimit());
	   doLoad(pageInfo, query, new BaseAsyncCallback<RecordValue[]>() {
		   @Override
		   protected void success(RecordValue[] result) {
			   // The total length is the size of the returned array and the offset is 0, so 20
			   // values give a result with total 20 at offset 0.
			   callback.onSuccess(new PagingLoadResultBean<RecordValue>(Arrays.asList(result), result.length, 0));
		   }

		   @Override
		   protected void failure(Throwable caught) {
			   // Runs the base failure handling and also passes the error on, so the loader's
			   // callback learns of it.
			   super.failure(caught);
			   callback.onFailure(caught);
		   }
	   });
   }
}
