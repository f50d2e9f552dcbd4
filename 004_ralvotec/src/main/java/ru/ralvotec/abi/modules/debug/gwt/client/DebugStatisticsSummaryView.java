/*
 * Sums the time spent by RPC calls in five tiers (browser, network, web server, COM gateway and
 * COM server) and draws each total as a column in a bar chart. Only events of the rpc subsystem
 * are used. A begin event opens a per-call map keyed by its id, later events of that call are
 * stored into it, and the end event closes it. On close, addStatistics turns the map's deltas into
 * per-tier times, adds them to the running totals and redraws; reset zeroes the totals.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.debugpanel.common.StatisticsEvent;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.chart.client.chart.Chart;
import com.sencha.gxt.chart.client.chart.axis.CategoryAxis;
import com.sencha.gxt.chart.client.chart.axis.NumericAxis;
import com.sencha.gxt.chart.client.chart.series.BarSeries;
import com.sencha.gxt.chart.client.chart.series.Series;
import com.sencha.gxt.chart.client.chart.series.SeriesLabelConfig;
import com.sencha.gxt.chart.client.chart.series.SeriesLabelProvider;
import com.sencha.gxt.chart.client.chart.series.SeriesRenderer;
import com.sencha.gxt.chart.client.chart.series.SeriesToolTipConfig;
import com.sencha.gxt.chart.client.draw.RGB;
import com.sencha.gxt.chart.client.draw.sprite.RectangleSprite;
import com.sencha.gxt.chart.client.draw.sprite.Sprite;
import com.sencha.gxt.chart.client.draw.sprite.TextSprite;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModel;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModelFactory;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StimateMetricEvent;

public class DebugStatisticsSummaryView extends BaseDebugStatisticsView {
	/**
	 * One chart category: a fixed id used as the row key, a display name and a running total in
	 * milliseconds that addTime grows.
	 */
	public static class Statistic {
		private final String id;
		private final String name;
		private double summary;

		public Statistic(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void addTime(double msecs) {
			summary += msecs;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public double getSummary() {
			return summary;
		}

		public void setSummary(double summary) {
			this.summary = summary;
		}
	}

	/**
	 * Lays out the name beside the total, formatted with the shared #.00 pattern.
	 */
	public class StatisticWidget extends HorizontalLayoutContainer {
		public StatisticWidget(Statistic value) {
			this.add(new Label(value.getName()));
			this.add(new Label(doubleFormat.format(value.getSummary())));
		}
	}

	public interface StatisticPropertyAccess extends PropertyAccess<Statistic> {

		ModelKeyProvider<Statistic> id();

		ValueProvider<Statistic, String> name();

		ValueProvider<Statistic, Double> summary();
	}

	private static final StatisticPropertyAccess properties = GWT.create(StatisticPropertyAccess.class);
	/**
	 * The pattern #.00 always prints two decimals, so 12.5 shows as 12.50.
	 */
	private static final NumberFormat doubleFormat = NumberFormat.getFormat("#.00");

	private static final String STATISTIC_ID_CLIENT = "client";
	private static final String STATISTIC_ID_NETWORK = "network";
	private static final String STATISTIC_ID_SERVER = "server";
	private static final String STATISTIC_ID_GATEWAY = "gateway";
	private static final String STATISTIC_ID_COM = "com";

	/**
	 * Insertion order fixes the category order client, network, server, gateway, COM, which also
	 * decides the bar colors assigned by index below.
	 */
	private final Map<String, Statistic> statistics = new LinkedHashMap<String, Statistic>();
	/**
	 * Open calls keyed by the begin event id; each inner map is keyed by event type, or by metric
	 * name for metrics events, and is created holding the begin model.
	 */
	private final Map<String, Map<String, StatisticsModel>> awaitingEndEvent = new HashMap<String, Map<String, StatisticsModel>>();

	private VerticalLayoutContainer container;
	private Chart<Statistic> chart;
	private final ListStore<Statistic> store;
	private final NumericAxis<Statistic> axis;
	private final CategoryAxis<Statistic, String> catAxis;

	@SuppressWarnings("unchecked")
	public DebugStatisticsSummaryView() {

		statistics.put(STATISTIC_ID_CLIENT, new Statistic(STATISTIC_ID_CLIENT, "Браузер"));
		statistics.put(STATISTIC_ID_NETWORK, new Statistic(STATISTIC_ID_NETWORK, "Сеть"));
		statistics.put(STATISTIC_ID_SERVER, new Statistic(STATISTIC_ID_SERVER, "Web-сервер"));
		statistics.put(STATISTIC_ID_GATEWAY, new Statistic(STATISTIC_ID_GATEWAY, "COM-шлюз"));
		statistics.put(STATISTIC_ID_COM, new Statistic(STATISTIC_ID_COM, "COM-сервер"));

		// The store holds the same Statistic objects as the map, so totals changed through the map
		// appear after a redraw.
		store = new ListStore<Statistic>(properties.id());
		for (Map.Entry<String, Statistic> entry : statistics.entrySet()) {
			store.add(entry.getValue());
		}

		chart = new Chart<Statistic>();
		chart.setStore(store);

		chart.setShadowChart(false);

		axis = new NumericAxis<Statistic>();
		axis.setPosition(Chart.Position.LEFT);
		axis.addField(properties.summary());
		TextSprite title = new TextSprite("Время (мс)");
		title.setFontSize(14);
		axis.setTitleConfig(title);
		axis.setDisplayGrid(true);
		axis.setWidth(50);
		chart.addAxis(axis);

		catAxis = new CategoryAxis<Statistic, String>();
		catAxis.setPosition(Chart.Position.BOTTOM);
		catAxis.setField(properties.name());
		title = new TextSprite("");
		title.setFontSize(18);
		catAxis.setTitleConfig(title);
		chart.addAxis(catAxis);

		final BarSeries<Statistic> column = new BarSeries<Statistic>();
		column.setYAxisPosition(Chart.Position.LEFT);
		column.addYField(properties.summary());
		column.setColumn(true);
		// Indexes 0 to 4 follow store order, so the browser bar is green and the COM-server bar
		// orange.
		column.addColor(0, RGB.GREEN);
		column.addColor(1, RGB.BLUE);
		column.addColor(2, RGB.PURPLE);
		column.addColor(3, RGB.RED);
		column.addColor(4, RGB.ORANGE);

		column.setRenderer(new SeriesRenderer<Statistic>() {
			@Override
			public void spriteRenderer(Sprite sprite, int index, ListStore<Statistic> store) {
				// Each bar takes the color registered for its index; in the zero-height case
				// below, Y moves up one pixel so the one-pixel bar sits directly above the
				// baseline.
				sprite.setFill(column.getColor(index));
				// Keep bars with a non-trivial value visible even if they render with zero height
				if (((RectangleSprite) sprite).getHeight() == 0 && store.get(index).getSummary() >= 1) {
					((RectangleSprite) sprite).setHeight(1);
					((RectangleSprite) sprite).setY(((RectangleSprite) sprite).getY() - 1);
				}
				// Redraws so the new fill, and any height change, take effect.
				sprite.redraw();
			}
		});
		SeriesLabelConfig<Statistic> config = new SeriesLabelConfig<Statistic>();
		config.setLabelPosition(Series.LabelPosition.OUTSIDE);
		column.setLabelConfig(config);
		chart.addSeries(column);

		container = new VerticalLayoutContainer();

		container.add(chart, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

		initWidget(container);

		updateStatistics();
	}

	/**
	 * Turns one finished call into tier times by subtracting each inner stage's sum from the one
	 * around it. Example: responseReceived 100, gwt-rpc 70, gw-* 40 and com-* 15 give network 30,
	 * web server 30, gateway 25 and COM 15; end plus requestSent deltas go to the browser.
	 */
	private void addStatistics(Map<String, StatisticsModel> awaiting) {
		double rpcTotal = 0;
		double webTotal = 0;
		double gwTotal = 0;
		double com = 0;
		double clientTotal = 0;
		double responseTotal = 0;

		// Keys without a matching case add nothing.
		for (Map.Entry<String, StatisticsModel> entry : awaiting.entrySet()) {
			switch (entry.getKey()) {
			case "begin":
				rpcTotal += entry.getValue().getDelta();
				break;
			case "end":
			case "requestSent":
				clientTotal += entry.getValue().getDelta();
				break;
			case "gwt-rpc":
				webTotal += entry.getValue().getDelta();
				break;
			case "responseReceived":
				responseTotal += entry.getValue().getDelta();
				break;
			case "gw-begin":
			case "gw-close":
			case "gw-invoke":
				gwTotal += entry.getValue().getDelta();
				break;
			case "com-begin":
			case "com-close":
			case "com-invoke":
				com += entry.getValue().getDelta();
				break;
			}

		}

		statistics.get(STATISTIC_ID_COM).addTime(com);
		statistics.get(STATISTIC_ID_GATEWAY).addTime(gwTotal - com);
		statistics.get(STATISTIC_ID_SERVER).addTime(webTotal - gwTotal);
		statistics.get(STATISTIC_ID_NETWORK).addTime(responseTotal - webTotal);
		statistics.get(STATISTIC_ID_CLIENT).addTime(clientTotal);
		// Redraws once per finished call.
		updateStatistics();
	}

	private void updateStatistics() {
		chart.redrawChart();
	}

	@Override
	protected boolean accepted(StatisticsEvent event) {
		if (!event.getSubSystem().equals("rpc"))
			return false;
		return true;
	}

	@Override
	protected void handleStatisticsEvents(StatisticsEvent[] events) {

		for (StatisticsEvent event : events) {
			if (!accepted(event))
				continue;

			StatisticsModel model = StatisticsModelFactory.create(event);

			if (model != null) {
				// A begin starts a fresh map for its id and goes no further; a repeated begin id
				// replaces the earlier open call.
				if ("begin".equals(model.getType())) {
					Map<String, StatisticsModel> awaiting = new HashMap<String, StatisticsModel>();
					awaiting.put(model.getType(), model);
					awaitingEndEvent.put(model.getId(), awaiting);
					continue;
				}
				// Other events whose call is unknown or already closed are dropped.
				Map<String, StatisticsModel> awaiting = awaitingEndEvent.get(model.getParentId());
				if (awaiting == null)
					continue;
				// Deltas chain through the stages: requestSent from begin, responseReceived from
				// requestSent, and end from responseReceived.
				if ("requestSent".equals(model.getType())) {
					model.setDeltaFrom(awaiting.get("begin"));
					awaiting.put(model.getType(), model);
				} else if ("metrics".equals(model.getType())) {
					// Metrics are keyed by metric name rather than type; a later event with the
					// same key replaces the earlier entry.
					awaiting.put(((StimateMetricEvent) model).getMetricName(), model);
				} else if ("responseReceived".equals(model.getType())) {
					model.setDeltaFrom(awaiting.get("requestSent"));
					awaiting.put(model.getType(), model);
				} else if ("end".equals(model.getType())) {
					model.setDeltaFrom(awaiting.get("responseReceived"));
					awaiting.put(model.getType(), model);

					// Example: a begin at 2000 ms and an end at 2300 ms set the begin delta to
					// 300; then the call is closed and its times are added.
					StatisticsModel begin = awaiting.get("begin");
					begin.setDelta(model.getMillis() - begin.getMillis());

					awaitingEndEvent.remove(begin.getId());
					addStatistics(awaiting);
				} else {
					awaiting.put(model.getType(), model);
				}
			}
		}
	}

	/**
	 * true swaps the outside value labels for tooltips and removes both axes for a compact chart;
	 * false restores the labels and axes and drops the tooltip.
	 */
	public void minimizing(boolean mini) {
		if (mini) {
			SeriesToolTipConfig<Statistic> toolTipCofig = new SeriesToolTipConfig<Statistic>();
			toolTipCofig.setLabelProvider(new SeriesLabelProvider<Statistic>() {
				@Override
				public String getLabel(Statistic item, ValueProvider<? super Statistic, ? extends Number> valueProvider) {
					if (item == null)
						return null;
					return item.getName() + " " + doubleFormat.format(item.getSummary());
				}
			});
			chart.getSeries(0).setLabelConfig(null);
			chart.getSeries(0).setToolTipConfig(toolTipCofig);
			chart.removeAxis(axis);
			chart.removeAxis(catAxis);
		} else {
			SeriesLabelConfig<Statistic> config = new SeriesLabelConfig<Statistic>();
			config.setLabelPosition(Series.LabelPosition.OUTSIDE);
			chart.getSeries(0).setLabelConfig(config);
			chart.getSeries(0).removeToolTip();
			chart.addAxis(axis);
			chart.addAxis(catAxis);
		}
	}

	@Override
	public void reset() {
		// Zeroes the five totals and redraws; calls still in awaitingEndEvent are kept, so one
		// that began before the reset is added when its end arrives.
		setActive(false);
		statistics.get(STATISTIC_ID_COM).setSummary(0);
		statistics.get(STATISTIC_ID_GATEWAY).setSummary(0);
		statistics.get(STATISTIC_ID_SERVER).setSummary(0);
		statistics.get(STATISTIC_ID_NETWORK).setSummary(0);
		statistics.get(STATISTIC_ID_CLIENT).setSummary(0);
		updateStatistics();
		setActive(true);
	}
}
