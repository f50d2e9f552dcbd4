/*
 * Builds new WorkplaceWidgetItem instances that point at the master id carried by the given
 * filter, as a lazily created Spring component.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.factory;

import com.google.common.base.Preconditions;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.modules.stimate.config.entity.factory.EntityFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WorkplaceWidgetItem;

@Component
@Lazy
public class WorkplaceWidgetItemFactory implements EntityFactory<WorkplaceWidgetItem> {

    @Override
    public WorkplaceWidgetItem createEntity(Class<? extends WorkplaceWidgetItem> entityClass, Filter filter, Integer siblingId, boolean isChild) {
        // Both checks throw NullPointerException before any item exists, so a filter without a
        // master id never yields an item.
        Preconditions.checkNotNull(filter);
        Preconditions.checkNotNull(filter.getMasterId());

        WorkplaceWidgetItem workplaceWidgetItem = new WorkplaceWidgetItem();

        // The master id is read as an int here, after the null check above has passed.
        workplaceWidgetItem.setWidgetConfigId(filter.getMasterIdAsInt());

        return workplaceWidgetItem;
    }
}
