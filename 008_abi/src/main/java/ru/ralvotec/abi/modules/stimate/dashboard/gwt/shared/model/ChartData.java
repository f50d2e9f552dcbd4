/*
 * Serializable holder of a chart's two axis titles and its bars, with one ChartValue in values for
 * each bar.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

import java.io.Serializable;

/**
 * Chart data built from the first two (optionally three) columns of an ABL data set.
 */
public class ChartData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String xAxisName;
    private String yAxisName;
    private ChartValue[] values;

    /**
     * The lowercase x in getxAxisName and setxAxisName makes bean introspection map them to the
     * property xAxisName.
     */
    public String getxAxisName() {
        return xAxisName;
    }

    public void setxAxisName(String xAxisName) {
        this.xAxisName = xAxisName;
    }

    public String getyAxisName() {
        return yAxisName;
    }

    public void setyAxisName(String yAxisName) {
        this.yAxisName = yAxisName;
    }

    public ChartValue[] getValues() {
        return values;
    }

    public void setValues(ChartValue[] values) {
        this.values = values;
    }
}
