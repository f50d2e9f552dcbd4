/*
 * Asynchronous counterpart of DashboardRpc, implemented by the proxy that GWT.create generates.
 * Each method takes its sync method's arguments plus an AsyncCallback typed with that method's
 * result. Calls return at once, and the result or failure arrives later through the callback.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ChartData;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WidgetMetadata;

public interface DashboardRpcAsync {

  void getCurrentWorkplaceWidgets(AsyncCallback<WidgetMetadata[]> callback);

  void getDataSet(int chartId, int widgetId, AsyncCallback<DataSet> callback);

  void getChartData(int chartId, AsyncCallback<ChartData> callback);

  /**
   * For Void callbacks, onSuccess receives null because there is no result value.
   */
  void saveCurrentUserWorkplaceWidgetPosition(WidgetMetadata[] model, AsyncCallback<Void> callback);

  void cleanCurrentUserWidgetPositions(AsyncCallback<Void> callback);

  void getLastDocuments(String rbType, String query, int itemsAmount, AsyncCallback<Record[]> callback);

  void saveCurrentUserLinkItems(LinkItem item, AsyncCallback<LinkItem> callback);

  void getBase64Image(String id, AsyncCallback<String> callback);

  void removeLinkItem(String id, AsyncCallback<Void> callback);

}
