/*
 * Shows the current workplace's dashboard. The constructor asks the server for widget metadata,
 * and only when that reply arrives does createDashboard turn each metadata object into a
 * positioned Dashboard widget, with content chosen by its concrete metadata class. When the user
 * moves widgets, the Dashboard reports the new positions, which are reduced to id, row and column
 * and sent back for saving. Activation and deactivation are passed to the Dashboard once it
 * exists.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.Dashboard;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.dataset.BarChartWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.dataset.DataSetCardWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.dataset.DataSetListWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.document.DocumentsCardWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.document.DocumentsGridWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.document.DocumentsStripeWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.linkitem.LinkItemsWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.BarChartWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DataSetCardWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DataSetListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentCardWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentsListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItemsWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WidgetMetadata;

public class DashboardView extends CompositeLayout {

    /**
     * Stays null until the widget metadata request succeeds, so the activation methods can be
     * called before it is set.
     */
    private Dashboard dashboard;

    public DashboardView() {
        // The container is installed first so that createDashboard can add to it whenever the
        // asynchronous reply lands.
        initWidget(new VerticalLayoutContainer());
        DashboardRpc.Async.getCurrentWorkplaceWidgets(new BaseAsyncCallback<WidgetMetadata[]>() {
            @Override
            public void onSuccess(WidgetMetadata[] result) {
                // The base callback runs first, and then the dashboard is built from the returned
                // array.
                super.onSuccess(result);
                createDashboard(result);
            }
        });
    }

    protected void createDashboard(WidgetMetadata[] result) {
        // One description per metadata entry, in the order the server returned them, and a content
        // widget is created eagerly for each.
        List<Dashboard.DashboardWidget> descriptions = new ArrayList<>(result.length);
        for(WidgetMetadata widgetData : result) {
            Dashboard.DashboardWidget desc = new Dashboard.DashboardWidget(
                    widgetData.getWorkplaceWidgetId(),
                    widgetData.getColumn(),
                    widgetData.getRow(),
                    widgetData.getHeight(),
                    widgetData.isResizable(),
                    widgetData.getName(),
                    createWidgetContent(widgetData)
            );
            descriptions.add(desc);
        }

        dashboard = new Dashboard(descriptions, new Dashboard.WidgetPositionChangeHandler() {
            @Override
            public void onWidgetPositionChange(Dashboard.WidgetPosition[] states) {
                // Each position change sends the full reported state array for saving, and the
                // reply goes to the plain base callback.
                DashboardRpc.Async.saveCurrentUserWorkplaceWidgetPosition(createWidgetMetadatas(states), new BaseAsyncCallback());
            }
        });
        // Layout data of 1 and 1 makes the dashboard take the container's full width and height.
        getWidget().add(dashboard, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        // The dashboard is added after the container may already have been laid out, so a layout
        // pass is forced to size it.
        getWidget().forceLayout();
    }

    protected WidgetMetadata[] createWidgetMetadatas(Dashboard.WidgetPosition[] states) {
        // Only id, row and column are copied, so height, name and resizability keep the
        // WidgetMetadata defaults in the objects sent for saving.
        WidgetMetadata[] metadatas = new WidgetMetadata[states.length];
        for(int i = 0; i < states.length; i++) {
            Dashboard.WidgetPosition pos = states[i];
            WidgetMetadata widgetMetadata = new WidgetMetadata();
            widgetMetadata.setWorkplaceWidgetId(pos.getWidgetId());
            widgetMetadata.setRow(pos.getRow());
            widgetMetadata.setColumn(pos.getColumn());
            metadatas[i] = widgetMetadata;
        }
        return metadatas;
    }

    private Widget createWidgetContent(WidgetMetadata metadata) {
        // Dispatch compares exact classes, so a subclass of a listed metadata type does not match
        // and falls through to the placeholder label.
        if(metadata.getClass() == DocumentsListWidgetMetadata.class) {
            // A documents list whose type is neither Grid nor Strip leaves the switch without
            // returning and also gets the placeholder.
            switch (((DocumentsListWidgetMetadata)metadata).getType()) {
                case Grid:
                    return new DocumentsGridWidget((DocumentsListWidgetMetadata)metadata);
                case Strip:
                    return new DocumentsStripeWidget((DocumentsListWidgetMetadata)metadata);
            }
        } else if(metadata.getClass() == DocumentCardWidgetMetadata.class) {
            return new DocumentsCardWidget((DocumentCardWidgetMetadata)metadata);
        } else if (metadata.getClass() == DataSetListWidgetMetadata.class) {
            return new DataSetListWidget((DataSetListWidgetMetadata)metadata);
        } else if (metadata.getClass() == DataSetCardWidgetMetadata.class) {
            return new DataSetCardWidget((DataSetCardWidgetMetadata)metadata);
        } else if(metadata.getClass() == BarChartWidgetMetadata.class) {
            return new BarChartWidget((BarChartWidgetMetadata)metadata);
        } else if(metadata.getClass() == LinkItemsWidgetMetadata.class) {
            return new LinkItemsWidget((LinkItemsWidgetMetadata)metadata);
        }

        // Placeholder shown for any metadata class not handled above.
        return new Label("В разработке");
    }

    @Override
    protected VerticalLayoutContainer getWidget() {
        // The cast holds because the constructor passed a VerticalLayoutContainer to initWidget.
        return (VerticalLayoutContainer)super.getWidget();
    }

    public void onActivated() {
        // The null check covers activation that arrives before the server reply has built the
        // dashboard.
        if (dashboard != null)
            dashboard.onActivated();
    }

    public void onDeactivated() {
        if (dashboard != null)
            dashboard.onDeactivated();
    }
}
