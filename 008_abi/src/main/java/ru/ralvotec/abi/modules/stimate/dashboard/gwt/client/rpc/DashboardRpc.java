/*
 * GWT RPC service contract for the dashboard, served at the relative path "DashboardRpc.rpc". It
 * covers widget metadata and positions, chart data and data sets, recent records, link items and
 * images. Client code calls it through the Async proxy declared here.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ChartData;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WidgetMetadata;

@RemoteServiceRelativePath(value = "DashboardRpc.rpc")
public interface DashboardRpc extends RemoteService {

  /**
   * GWT.isClient() is false outside compiled client code, so on the server this field is null and
   * no proxy is created.
   */
  public static final DashboardRpcAsync Async = GWT.isClient() ? GWT.create(DashboardRpc.class) : null;

  WidgetMetadata[] getCurrentWorkplaceWidgets();

  /**
   * Takes both a chart id and a widget id, unlike getChartData, which takes only the chart id.
   */
  DataSet getDataSet(int chartId, int widgetId);

  ChartData getChartData(int chartId);

  void saveCurrentUserWorkplaceWidgetPosition(WidgetMetadata[] model);

  void cleanCurrentUserWidgetPositions();

  Record[] getLastDocuments(String filter, String rbTypeName, int count);

  LinkItem saveCurrentUserLinkItems(LinkItem item);

  String getBase64Image(String id);

  void removeLinkItem(String id);
}
