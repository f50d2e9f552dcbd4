/*
 * Shows a program's chart data as a bar chart whose bars run vertically or horizontally depending
 * on the metadata's columns flag. The constructor builds the chart once: a category axis for item
 * names, a numeric value axis, and a bar series that colours each bar from its item's colour
 * string. Each reload() fetches ChartData for the program id, sets both axis titles and rescales
 * the value axis. It then refills the shared store and redraws. The scale code widens the range to
 * include zero and rounds it outward to a step size, keeping at most MAX_DATA_AXIS_STEPS grid
 * steps.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.dataset;

import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.i18n.client.NumberFormat;
import com.sencha.gxt.chart.client.chart.Chart;
import com.sencha.gxt.chart.client.chart.axis.CategoryAxis;
import com.sencha.gxt.chart.client.chart.axis.NumericAxis;
import com.sencha.gxt.chart.client.chart.series.BarSeries;
import com.sencha.gxt.chart.client.chart.series.Series;
import com.sencha.gxt.chart.client.chart.series.SeriesLabelConfig;
import com.sencha.gxt.chart.client.chart.series.SeriesLabelProvider;
import com.sencha.gxt.chart.client.chart.series.SeriesRenderer;
import com.sencha.gxt.chart.client.draw.Color;
import com.sencha.gxt.chart.client.draw.RGB;
import com.sencha.gxt.chart.client.draw.path.PathSprite;
import com.sencha.gxt.chart.client.draw.sprite.Sprite;
import com.sencha.gxt.chart.client.draw.sprite.TextSprite;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.BaseWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.BarChartWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ChartData;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ChartValue;

public class BarChartWidget extends BaseWidget<BarChartWidgetMetadata> {
	private static final int MIN_DELAY_MS = 2000;
	/**
	 * Label format for bar values, showing up to three decimals: 12.34567 is shown as "12.346".
	 */
	private static final NumberFormat valueFormat = NumberFormat.getFormat("#.###");
	public interface ChartValueProperties extends PropertyAccess<ChartValue> {
		@Editor.Path("id")
		ModelKeyProvider<ChartValue> id();
		ValueProvider<ChartValue, String> name();
		ValueProvider<ChartValue, Double> value();
		ValueProvider<ChartValue, String> color();
	}

	/**
	 * GWT generates these ChartValue accessors; id() keys the store, and the others feed the axes,
	 * labels and bar colours.
	 */
	private static final ChartValueProperties props = GWT.create(ChartValueProperties.class);
	private static final int MAX_DATA_AXIS_STEPS = 10;
	private final Chart<ChartValue> chart;
	/**
	 * This title belongs to the category axis and yAxisTitle to the value axis, whatever their
	 * screen side, so in horizontal mode the "y" title sits at the bottom.
	 */
	private final TextSprite xAsisTitle;
	private final TextSprite yAxisTitle;
	private final NumericAxis<ChartValue> dataAxis = new NumericAxis<>();

	public BarChartWidget(BarChartWidgetMetadata metadata) {
		super(metadata, MIN_DELAY_MS);

		ListStore<ChartValue> store = new ListStore<>(props.id());

		// True draws vertical columns with values on the left axis; false draws horizontal bars
		// with values on the bottom axis.
		boolean columns = getMetadata().isColumns();


		yAxisTitle = new TextSprite();
		yAxisTitle.setFontSize(18);
		yAxisTitle.setFill(RGB.BLACK);

		xAsisTitle = new TextSprite();
		xAsisTitle.setFontSize(18);

		dataAxis.setPosition(columns ? Chart.Position.LEFT : Chart.Position.BOTTOM);
		dataAxis.addField(props.value());
		dataAxis.setTitleConfig(yAxisTitle);

		PathSprite gridConfig = new PathSprite();
		gridConfig.setStroke(RGB.GRAY);
		dataAxis.setGridDefaultConfig(gridConfig);
		dataAxis.setDisplayGrid(true);

		CategoryAxis<ChartValue, String> catAxis = new CategoryAxis<>();
		catAxis.setField(props.name());
		catAxis.setTitleConfig(xAsisTitle);
		catAxis.setPosition(columns ? Chart.Position.BOTTOM : Chart.Position.LEFT);

		SeriesLabelConfig<ChartValue> labelConfig = new SeriesLabelConfig<>();
		labelConfig.setLabelPosition(Series.LabelPosition.OUTSIDE);
		labelConfig.setLabelProvider(new SeriesLabelProvider<ChartValue>() {
			@Override
			public String getLabel(ChartValue item, ValueProvider<? super ChartValue, ? extends Number> valueProvider) {
				// Ignores the passed value provider and always formats the item's own value.
				return valueFormat.format(item.getValue());
			}
		});

		BarSeries<ChartValue> bar = new BarSeries<>();
		// The series' value-axis position must match dataAxis.setPosition above so the bars are
		// measured against that axis.
		bar.setYAxisPosition(columns ? Chart.Position.LEFT : Chart.Position.BOTTOM);
		bar.addYField(props.value());
		bar.addColor(RGB.GREEN);
		bar.setLabelConfig(labelConfig);
		bar.setColumn(columns);

		bar.setRenderer(new SeriesRenderer<ChartValue>() {
            public void spriteRenderer(Sprite sprite, int index, ListStore<ChartValue> store) {
                // Each item supplies its own colour string, so the single GREEN added above is
                // replaced on every rendered bar.
                String color = props.color().getValue(store.get(index));
                sprite.setFill(new Color(color));
                sprite.redraw();
            }
	    });

		chart = new Chart<>();
		chart.setStore(store);
		chart.addAxis(catAxis);
		chart.addAxis(dataAxis);
		chart.addSeries(bar);
		chart.setShadowChart(true);
		chart.setAnimated(true);

		setContent(chart);
	}

	@Override
	protected void reload() {
		// Success replaces the whole store and the axis range; failure turns refresh off.
		DashboardRpc.Async.getChartData(getMetadata().getProgramId(), new BaseAsyncCallback<ChartData>() {
			@Override
			public void onSuccess(ChartData result) {
				super.onSuccess(result);
				xAsisTitle.setText(result.getxAxisName());
				yAxisTitle.setText(result.getyAxisName());
				chart.getStore().clear();
				List<ChartValue> values = Arrays.asList(result.getValues());

				//alignScale
				double minValue = Double.POSITIVE_INFINITY;
				double maxValue = Double.NEGATIVE_INFINITY;
				// With no values, min stays +infinity and max stays -infinity, and the clamps
				// below then turn both into 0.
				for(ChartValue v: values) {
					if(v.getValue() < minValue) {
						minValue = v.getValue();
					}
					if(v.getValue() > maxValue) {
						maxValue = v.getValue();
					}
				}
				// The axis always includes zero, and positive data gets 10% headroom; values 3 and
				// 57 give min 0 and max 57 + 57*0.1 = 62.7.
				minValue = minValue> 0 ? 0 : minValue;
				maxValue = maxValue< 0 ? 0 : maxValue + (maxValue - minValue)*0.1;

				// The step size comes from the larger magnitude; for 62.7 it is 10, so the bounds
				// round outward to 0 and 70, giving 7 steps.
				long stepSize = calcStepSize(Math.max(Math.abs(maxValue), (Math.abs(minValue))));
				long lMinValue = normalizeToStep(minValue,stepSize);
				long lMaxValue = normalizeToStep(maxValue,stepSize);

				long steps = calculateSteps(lMaxValue-lMinValue, stepSize);
				// For values -5 and 1234, the step is 100 and the bounds are -100 and 1400, giving
				// 15 steps. That odd count extends the max to 1500 for 16 steps, which halve to 8
				// steps of 200.
				while (steps > MAX_DATA_AXIS_STEPS) {
					if (steps % 2 == 0) {
						//  step для binary
						steps = steps / 2;
						stepSize = stepSize * 2;
					} else if (lMaxValue > 0) {
						// delta для max
						lMaxValue = lMaxValue + stepSize;
						steps = calculateSteps(lMaxValue - lMinValue, stepSize);
					} else {
						// delta для min
						lMinValue = lMinValue - stepSize;
						steps = calculateSteps(lMaxValue - lMinValue, stepSize);
					}
				}
				// The axis must be set before the values are added and the chart redrawn, so the
				// new data is drawn on the new scale.
				dataAxis.setSteps((int)steps);
				dataAxis.setMinimum(lMinValue);
				dataAxis.setMaximum(lMaxValue);

				chart.getStore().addAll(values);
				chart.redrawChart();
			}

			@Override
			public void onFailure(Throwable caught) {
				super.onFailure(caught);
				// Turns refresh off after a failed fetch.
				setRefreshEnable(false);
			}
		});
	}

	protected long calculateSteps(long width, long stepSize) {
		// Integer division: a width of 1500 with step 100 gives 15.
		return width / stepSize;
	}

	private long calcStepSize(double val){
		// p is the digit count of the integer part; 1357.9 gives p = 4 and a step of 100, 62.7
		// gives 10, and anything under 10 gives 1.
		int p = String.valueOf(Math.abs((long) val)).length();
		return (long) Math.pow(10, p>2 ? p-2 : p == 2 ? 1 : 0);
	}
	protected long normalizeToStep(double val, long stepSize){
		// Moves one step outward past val, even when val is already a multiple: 62.7 with step 10
		// gives 70, 70 gives 80, -5 with step 100 gives -100, and 0 stays 0.
		return (long) (((val>0 ? Math.floor(val / stepSize) : Math.ceil(val / stepSize)) + (val>0 ? 1 : (val==0 ? 0 : -1 ))) * stepSize);
	}
}
