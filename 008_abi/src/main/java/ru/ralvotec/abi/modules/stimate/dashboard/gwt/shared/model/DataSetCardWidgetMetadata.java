package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

/**
 * Card over the records of an ABL program's data set.
 */
public class DataSetCardWidgetMetadata extends WidgetMetadata {
    private static final long serialVersionUID = 1L;

    private Integer programId;

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }
}
