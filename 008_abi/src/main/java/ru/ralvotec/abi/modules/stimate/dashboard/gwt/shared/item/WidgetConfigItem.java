/*
 * Holds one widget configuration: a type, a display name, optional document-config and program ids
 * and a refresh interval, all reached through plain getters and setters. The class annotations
 * name WidgetConfigItemDAO, WidgetConfigItemFactory, WidgetConfigItemRecordValuesDatasource and
 * the file WidgetConfigItemGridMetadata.json for this entity, with name as the record title.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.WidgetType;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.factory.WidgetConfigItemFactory;
import ru.ralvotec.abi.modules.stimate.dashboard.item.adapter.property.EnumPropertyAdapter;
import ru.ralvotec.abi.modules.stimate.dashboard.item.dao.WidgetConfigItemDAO;
import ru.ralvotec.abi.modules.stimate.dashboard.item.recordvaluesdatasource.WidgetConfigItemRecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityAdapter;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityDAO;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityFactory;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityGridMetadata;
import ru.ralvotec.abi.modules.stimate.entity.annotation.PropertyMetadata;

@EntityGridMetadata(
        metadataPath = "WidgetConfigItemGridMetadata.json",
        entityAdapter = @EntityAdapter(recordTitle = "name"),
        recordValuesDatasource = WidgetConfigItemRecordValuesDatasource.class
)
@EntityDAO(WidgetConfigItemDAO.class)
@EntityFactory(WidgetConfigItemFactory.class)
public class WidgetConfigItem implements Identified {
    private static final long serialVersionUID = 1L;

    /**
     * Null until assigned; the Identified overrides below read and write it directly.
     */
    private Integer id;

    /**
     * EnumPropertyAdapter turns this into a record value whose id is the constant's ordinal and
     * whose text is its note, and turns it back by ordinal.
     */
    @PropertyMetadata(valueAdapter = EnumPropertyAdapter.class)
    private WidgetType widgetType;

    private String name;
    /**
     * Boxed Integers, so both may be null; here docCfgId is an Integer, whereas the widget
     * metadata classes keep docCfgId as a String.
     */
    private Integer docCfgId;

    private Integer programId;
    /**
     * Primitive int, so an item built by WidgetConfigItemFactory starts at 0 rather than null.
     */
    private int refreshInterval;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDocCfgId() {
        return docCfgId;
    }

    public void setDocCfgId(Integer docCfgId) {
        this.docCfgId = docCfgId;
    }

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
