package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model;

/**
 * Grid or strip over the records of an ABL program's data set.
 */
public class DataSetListWidgetMetadata extends ListWidgetMetadata {
    private static final long serialVersionUID = 1L;

    private Integer programId;

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }
}
