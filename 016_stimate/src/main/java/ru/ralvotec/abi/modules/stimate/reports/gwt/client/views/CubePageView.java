/*
 * Shows a cube report page as draggable lists of field names beside a lazily built tab panel with
 * a table tab and a chart tab. Dropping an item into any list calls rebuild, which reads the
 * lists' current order. When rows or columns differ from those stored in the CubePage, it asks
 * ReportService for a new report. On success the page's rows, columns, fields and chart metadata
 * are replaced and both tabs are marked for lazy rebuilding. ChartWidget turns each series of the
 * chart metadata into one ChartData category and draws bar or line series from it, at the last
 * remembered chart size.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.chart.client.chart.Chart;
import com.sencha.gxt.chart.client.chart.Legend;
import com.sencha.gxt.chart.client.chart.axis.CategoryAxis;
import com.sencha.gxt.chart.client.chart.axis.NumericAxis;
import com.sencha.gxt.chart.client.chart.series.BarSeries;
import com.sencha.gxt.chart.client.chart.series.LineSeries;
import com.sencha.gxt.chart.client.chart.series.Primitives;
import com.sencha.gxt.chart.client.chart.series.Series;
import com.sencha.gxt.chart.client.chart.series.SeriesToolTipConfig;
import com.sencha.gxt.chart.client.draw.Color;
import com.sencha.gxt.chart.client.draw.RGB;
import com.sencha.gxt.chart.client.draw.path.PathSprite;
import com.sencha.gxt.chart.client.draw.sprite.Sprite;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.dnd.core.client.DND;
import com.sencha.gxt.dnd.core.client.DndDropEvent;
import com.sencha.gxt.dnd.core.client.ListViewDragSource;
import com.sencha.gxt.dnd.core.client.ListViewDropTarget;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.form.FieldLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.ChartMetadata;
import ru.ralvotec.abi.gateway.common.model.ChartType;
import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.HorizontalListView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LazyTabPanel;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;
import ru.ralvotec.abi.workspace.gwt.client.Application;

public class CubePageView extends CompositeLayout implements IsReportPageView {
	private final LazyTabPanel<IsWidget> tabs;
	private final ListView<String, String> columnsList;
	private final ListView<String, String> rowsList;
	private final ListView<String, String> fieldsList;
	/**
	 * The same description instances are later used to look up the chart tab and to request lazy
	 * rebuilds, so they must stay the ones passed to the panel.
	 */
	private final LazyTabPanel.TabDescription<IsWidget> tableTabDescription = new LazyTabPanel.TabDescription<>("Таблица", this::createTable);
	private final LazyTabPanel.TabDescription<IsWidget> chartTabDescription = new LazyTabPanel.TabDescription<>("График", this::createChart);
	private final CubePage cubePage;
	private ChartWidget chartWidget;
	/**
	 * Last positive chart size in pixels; it stays 0 until first measured, and then ChartWidget
	 * leaves its size unset.
	 */
	private int chartLastWidth;
	private int chartLastHeight;
	
	public CubePageView(CubePage cubePage) {
		this.cubePage = cubePage;
		
		tabs = new LazyTabPanel<>(Arrays.asList(tableTabDescription, chartTabDescription));
		
		// Runs before a tab switch; if the chart tab is currently selected, its size is saved so a
		// later rebuild can reuse it.
		tabs.addBeforeSelectionHandler((e) -> {
			if (tabs.getSelectedTab().equals(tabs.getTab(chartTabDescription))) {
				fixChartSize();
			}
		});

		
		// The three lists are assigned inside this expression, so they exist before any drop
		// handler can call rebuild; the tab panel takes the remaining height of the right column.
		initWidget(UI.containers().horizontal().margins(5)
				.add(fieldsList = createFieldsList(), -1, 1)
				.add(
						UI.containers().vertical()
							.add(new FieldLabel(rowsList = createRowsList(), "Столбцы"))
							.add(new FieldLabel(columnsList = createColumnsList(), "Строки"))
							.add(tabs, 1, 1)
							.build(), 1, 1
				)
			.build());
	}

	private ListView<String, String> createColumnsList() {
		return createListView(cubePage.getColumns(), true);
	}

	private ListView<String, String> createRowsList() {
		return createListView(cubePage.getRows(), true);
	}

	@Override
	public Page getPage() {
		return cubePage;
	}

	@Override
	public void print() {
		// Printing is not supported for cube pages; callers get UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/**
	 * Arrays.equals makes order matter, so reordering within the rows list counts as a change. A
	 * drop that only rearranges the fields list sends no request. The arrays are captured before
	 * the call, so the page is later updated with the lists as they were at drop time.
	 */
	protected void rebuild() {
		final String[] curentRows = getCurentRows();
		final String[] curentColumns = getCurentColumns();
		final String[] currentFields = getCurrentFields();
		
		if (!Arrays.equals(curentColumns, cubePage.getColumns()) 
				|| !Arrays.equals(curentRows, cubePage.getRows())) {
			ReportService.Async.generateCubeReport(cubePage.getViewIdent(), curentColumns, curentRows, new ClientAsyncCallback<CubePage>(this) {
				@Override
				protected void success(CubePage result) {
					// Page state changes only here, after a successful reply, so the next
					// comparison in rebuild uses these arrays.
					cubePage.setColumns(curentColumns);
					cubePage.setRows(curentRows);
					cubePage.setFields(currentFields);
					
					cubePage.setChartMetadata(result.getChartMetadata());
					// Size is saved before the tabs are rebuilt so the new chart is created at the
					// old chart's size.
					fixChartSize();
					
					tabs.rebuildTabLazy(tableTabDescription);
					tabs.rebuildTabLazy(chartTabDescription);
				}
			});
		}
	}

	// Remembers the current chart size so that a rebuilt chart keeps it
	private void fixChartSize() {
		if (chartWidget != null && chartWidget.getOffsetWidth() > 0 && chartWidget.getOffsetHeight() > 0) {
			chartLastWidth = chartWidget.getOffsetWidth();
			chartLastHeight = chartWidget.getOffsetHeight();
		}
	}

	private ListView<String, String> createFieldsList() {
		final ListView<String, String> listView = createListView(cubePage.getFields(), false);
		listView.setWidth("100px");
		return listView;
	}
	
	private ListView<String, String> createListView(String[] values, boolean horizontal) {
		// Each string serves as its own store key.
		final ListStore<String> store = new ListStore<>((item) -> item);
		
		store.addAll(Arrays.asList(values));
		
		final ListView<String, String> listView;
		if (horizontal) {
			listView = new HorizontalListView<>(store, f -> f);
		} else {
			listView = new ListView<>(store, ValueProviders.readOnly(f -> f));
		}

		// Every list is both drag source and drop target, so items can move between any two lists
		// or be reordered within one.
		new ListViewDragSource(listView);
		
		final ListViewDropTarget<String> dropTarget = new ListViewDropTarget<>(listView);
		dropTarget.setAllowSelfAsSource(true);
		dropTarget.setFeedback(DND.Feedback.INSERT);
		dropTarget.addDropHandler(new DndDropEvent.DndDropHandler() {
			@Override
			public void onDrop(DndDropEvent event) {
				// Any drop, including a reorder within the same list, triggers rebuild.
				rebuild();
			}
		});
		
		return listView;
	}
	
	private String[] getCurentRows() {
		// Copies the store's current order into a new array, the form compared with the page's
		// arrays in rebuild.
		return rowsList.getStore().getAll().toArray(new String[0]);
	}

	private String[] getCurentColumns() {
		return columnsList.getStore().getAll().toArray(new String[0]);
	}
	
	private String[] getCurrentFields() {
		return fieldsList.getStore().getAll().toArray(new String[0]);
	}
	
	/* ---------------- Chart ----------------- */
	private IsWidget createChart() {
		// hasFields is true when the rows list holds at least one item; line charts get no data
		// without it.
		chartWidget = new ChartWidget(chartLastWidth, chartLastHeight, cubePage.getChartMetadata(), rowsList.getStore().size() > 0);
		return chartWidget;
	}
	
	private static class ChartWidget extends Composite {
		/**
		 * Colors by series index; indices past the end of this array get a randomly chosen entry.
		 */
		private static final Color[] SERIES_COLORS = new Color[] { RGB.PURPLE, RGB.ORANGE, RGB.BLUE, RGB.RED, RGB.DARKGRAY, RGB.MAGENTA, RGB.GREEN, RGB.YELLOW };
		
		/**
		 * Builds the whole chart here. It sets up a numeric left axis with shaded odd grid bands,
		 * a category bottom axis labelled by ChartData titles and a legend on the right. Then data
		 * and series are added depending on chart type.
		 */
		ChartWidget(int width, int height, ChartMetadata chartMetadata, boolean hasFields) {
			final Chart<ChartData> chart = new Chart<>();
			// A zero size, as before the first measurement, leaves the chart at its default size.
			if (width > 0 && height > 0) {
				chart.setPixelSize(width, height);
			}
			// Store keys are the series indices as strings, assigned below, so they are distinct
			// within one chart.
			chart.setStore(new ListStore<>(item -> item.getKey()));
			
			final NumericAxis<ChartData> leftAxis = new NumericAxis<>();
			leftAxis.setPosition(Chart.Position.LEFT);
			leftAxis.setDisplayGrid(true);
			final PathSprite odd = new PathSprite();
			odd.setOpacity(1);
			odd.setFill(new Color("#ddd"));
			odd.setStroke(new Color("#bbb"));
			odd.setStrokeWidth(0.5);
			leftAxis.setGridOddConfig(odd);
			
			final CategoryAxis<ChartData, String> bottomAxis = new CategoryAxis<>();
			bottomAxis.setPosition(Chart.Position.BOTTOM);
			bottomAxis.setField(ValueProviders.readOnly(ChartData::getTitle));
			bottomAxis.setLabelOverlapHiding(true);
			
			final Legend<ChartData> legend = new Legend<>();
			legend.setPosition(Chart.Position.RIGHT);
			legend.setItemHighlighting(true);
			legend.setItemHiding(true);
			legend.setLegendInset(1);
			
			chart.addAxis(leftAxis);
			chart.addAxis(bottomAxis);
			
			chart.setLegend(legend);
			
			// With no series the chart keeps its axes and legend and is shown with no data.
			if (chartMetadata.getSeries().length == 0) {
				initWidget(chart);
				return;
			}
			
			final List<ChartData> data = new ArrayList<>();
			final ChartMetadata.SerieMetadata[] chartSeries = chartMetadata.getSeries();
			// Transposes the metadata: each metadata series becomes one bottom-axis category
			// holding its Y values in point order. For example, two series of three points each
			// give two ChartData items of three values, drawn against three Y fields.
			for (int i = 0; i < chartSeries.length; i++) {
				final List<Double> values = new ArrayList<>();
				
				final ChartMetadata.SerieMetadata sm = chartSeries[i];
				for (ChartMetadata.Point p : sm.getPoints()) {
					values.add(p.getY());
				}
				
				data.add(new ChartData(String.valueOf(i), sm.getTitle(), values));
			}
			
			// Both builders take the point count and labels from the first series; a shorter
			// series yields null for its missing points through ChartDataYValueProvider.
			if (ChartType.Bar.equals(chartMetadata.getType())) {
				createBarSeries(chartMetadata, leftAxis).forEach(chart::addSeries);
			} else {
				createLineSeries(chartMetadata, leftAxis).forEach(chart::addSeries);
			}
			
			// When the rows list is empty, line charts keep axes but no data and an info message
			// is shown; bar charts always get their data.
			if (!ChartType.Bar.equals(chartMetadata.getType()) && !hasFields) {
				Application.getWorkspace().info("Информация", "Невозможно построить данный график без столбцов", null);
			} else {
				chart.getStore().addAll(data);
			}
			
			initWidget(chart);
		}

		private List<Series<ChartData>> createBarSeries(ChartMetadata chartMetadata, NumericAxis<ChartData> leftAxis) {
			final List<Series<ChartData>> result = new ArrayList<>();
			
			// A single column series with one Y field per point index; the first series' point
			// labels become the legend titles, one per Y field.
			final ChartMetadata.Point[] points = chartMetadata.getSeries()[0].getPoints();
			final BarSeries<ChartData> barSeries = new BarSeries<>();
			barSeries.setColumn(true);
			barSeries.setYAxisPosition(Chart.Position.LEFT);
			
			final List<String> legendTitles = new ArrayList<>();
			for (int i = 0; i < points.length; i++) {
				leftAxis.addField(new ChartDataYValueProvider(i));
				barSeries.addYField(new ChartDataYValueProvider(i));
				barSeries.addColor(getSerieColor(i));
				barSeries.setHighlighting(true);
				barSeries.setStroke(getSerieColor(i));
				barSeries.setGroupGutter(0);
				barSeries.setGutter(10);
				legendTitles.add(points[i].getLabel());
			}
			barSeries.setLegendTitles(legendTitles);
			
			barSeries.setHighlighting(true);
			final SeriesToolTipConfig<ChartData> toolTipCfg = new SeriesToolTipConfig<ChartData>();
			toolTipCfg.setHideDelay(1000);
			// The value provider's path is the point index, which maps back to that point's legend
			// title; this relies on ChartDataYValueProvider.getPath returning the index.
			toolTipCfg.setLabelProvider((item, valueProvider) -> legendTitles.get(Integer.parseInt(valueProvider.getPath())) + ": " + valueProvider.getValue(item));
			barSeries.setToolTipConfig(toolTipCfg);
			barSeries.setHighlighting(true);
			
			result.add(barSeries);
			return result;
		}
		
		private List<Series<ChartData>> createLineSeries(ChartMetadata chartMetadata, NumericAxis<ChartData> leftAxis) {
			final List<Series<ChartData>> result = new ArrayList<>();
			
			final ChartMetadata.Point[] points = chartMetadata.getSeries()[0].getPoints();
			// One line series per point index, each running across all categories with its own
			// color, marker and legend title from the first series' point label.
			for (int i = 0 ; i < points.length;i++) {
				leftAxis.addField(new ChartDataYValueProvider(i));
				
				final LineSeries<ChartData> lineSeries = new LineSeries<>();
				lineSeries.setShowMarkers(true);
				lineSeries.setYAxisPosition(Chart.Position.LEFT);
				lineSeries.setYField(new ChartDataYValueProvider(i));
				lineSeries.setLegendTitle(points[i].getLabel());
				
				final Sprite marker = Primitives.circle(0, 0, 3);
				marker.setFill(getSerieColor(i));
				lineSeries.setMarkerConfig(marker);
				
				lineSeries.setStroke(getSerieColor(i));
				
				final SeriesToolTipConfig<ChartData> toolTipCfg = new SeriesToolTipConfig<ChartData>();
				toolTipCfg.setHideDelay(1000);
				toolTipCfg.setLabelProvider((item, valueProvider) -> item.getTitle() + ": " + valueProvider.getValue(item));
				lineSeries.setToolTipConfig(toolTipCfg);
				lineSeries.setHighlighting(true);
				
				result.add(lineSeries);
			}
			
			return result;
		}
		
		/**
		 * For example, index 2 gives BLUE, while index 8 or higher gets a color picked at random.
		 */
		private Color getSerieColor(int index) {
			if (index < SERIES_COLORS.length) {
				return SERIES_COLORS[index];
			}
			
			return SERIES_COLORS[Random.nextInt(SERIES_COLORS.length - 1)];
		}
	}
	
	/**
	 * One chart category: key is the series index as a string, title is the series title on the
	 * bottom axis, values are its Y values by point index.
	 */
	private static class ChartData {
		private final String key;
		private final String title;
		private final List<Double> values;
		
		ChartData(String key, String title, List<Double> values) {
			this.key = key;
			this.title = title;
			this.values = values;
		}

		public String getKey() {
			return key;
		}

		public String getTitle() {
			return title;
		}

		public List<Double> getValues() {
			return values;
		}
	}

	/**
	 * Reads the Y value at a fixed point index, returning null when the category has fewer values.
	 * Writes are ignored. The path is the index as a string, which the bar tooltip parses back.
	 */
	private static class ChartDataYValueProvider implements ValueProvider<ChartData, Double> {
		private final int pointNum;
		
		ChartDataYValueProvider(int pointNum) {
			this.pointNum = pointNum;
		}
		
		@Override
		public Double getValue(ChartData s) {
			if (s.getValues().size() > pointNum) {
				return s.getValues().get(pointNum);	
			}
			return null;
		}

		@Override
		public void setValue(ChartData object, Double value) { }

		@Override
		public String getPath() {
			return String.valueOf(pointNum);
		}
	}

	/**
	 * The table tab always shows this fixed label.
	 */
	private IsWidget createTable() {
		return new Label("Таблица в разработке");
	}

	@Override
	public void saveAs(String defaultPageId, String filename, ReportSaveFormat format) {
		// Saving is not supported for cube pages; callers get UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
}
