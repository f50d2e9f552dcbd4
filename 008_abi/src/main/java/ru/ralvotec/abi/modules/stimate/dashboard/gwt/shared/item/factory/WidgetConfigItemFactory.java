/*
 * Builds new WidgetConfigItem instances for the EntityFactory contract, as a lazily created Spring
 * component.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.factory;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.modules.stimate.config.entity.factory.EntityFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.WidgetType;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WidgetConfigItem;

@Component
@Lazy
public class WidgetConfigItemFactory implements EntityFactory<WidgetConfigItem> {

    @Override
    public WidgetConfigItem createEntity(Class<? extends WidgetConfigItem> entityClass, Filter filter, Integer siblingId, boolean isChild) {
        WidgetConfigItem widgetConfigItem = new WidgetConfigItem();

        // Every new item starts as a DocumentsGrid widget; id, name and the other ids stay null
        // and refreshInterval stays 0.
        widgetConfigItem.setWidgetType(WidgetType.DocumentsGrid);

        return widgetConfigItem;
    }
}
