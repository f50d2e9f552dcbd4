package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

/**
 * Bar chart over an ABL program's data set; columns means vertical bars.
 */
public class BarChartWidgetMetadata extends WidgetMetadata {
    private static final long serialVersionUID = 1L;

    private Integer programId;
    private boolean columns;

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    public boolean isColumns() {
        return columns;
    }

    public void setColumns(boolean columns) {
        this.columns = columns;
    }
}
