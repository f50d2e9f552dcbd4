/*
 * Grid row for one widget placement. Its annotations wire it into the generic entity machinery by
 * naming the grid metadata file, the datasource for record values, the DAO that reads and writes
 * it, and the factory that creates new rows. It carries no JPA mapping of its own.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.factory.WorkplaceWidgetItemFactory;
import ru.ralvotec.abi.modules.stimate.dashboard.item.dao.WorkplaceWidgetItemDAO;
import ru.ralvotec.abi.modules.stimate.dashboard.item.recordvaluesdatasource.WorkplaceWidgetItemRecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityDAO;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityFactory;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityGridMetadata;

/**
 * Placement of a configured widget on a workplace's dashboard: default column, row and height.
 * Stored inside its WidgetConfig, whose item id is widgetConfigId.
 */
@EntityGridMetadata(
        metadataPath = "WorkplaceWidgetItemGridMetadata.json",
        recordValuesDatasource = WorkplaceWidgetItemRecordValuesDatasource.class
)
@EntityDAO(WorkplaceWidgetItemDAO.class)
@EntityFactory(WorkplaceWidgetItemFactory.class)
public class WorkplaceWidgetItem implements Identified {
    private static final long serialVersionUID = 1L;

    /**
     * The placement's own id, separate from widgetConfigId.
     */
    private Integer id;
    /**
     * Links the placement to its widget configuration; workplaceId names the workplace whose
     * dashboard shows it.
     */
    private Integer widgetConfigId;
    private Integer workplaceId;
    /**
     * column, row and height are primitive int, so an unset placement reads as 0 rather than null,
     * unlike the boxed ids.
     */
    private int column;
    private int row;
    private int height;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getWidgetConfigId() {
        return widgetConfigId;
    }

    public void setWidgetConfigId(Integer widgetConfigId) {
        this.widgetConfigId = widgetConfigId;
    }

    public Integer getWorkplaceId() {
        return workplaceId;
    }

    public void setWorkplaceId(Integer workplaceId) {
        this.workplaceId = workplaceId;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
