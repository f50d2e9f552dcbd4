/*
 * Exposes widget configuration items as entities by reading and rewriting the whole collection
 * that WidgetService holds. Each read calls getWidgetConfigs and takes the item out of each
 * WidgetConfig. Each write loads the collection, changes it in memory and passes all of it back to
 * saveWidgetConfigs. New ids are set here, one above the current maximum, and saveItem reads the
 * item back through findOne before returning it.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WidgetConfigItem;
import ru.ralvotec.abi.modules.stimate.dashboard.item.service.WidgetService;

@Component
@Lazy
public class WidgetConfigItemDAO implements EntityDAO<WidgetConfigItem> {

    /**
     * Every method goes through this service on each call; the class keeps no copy of its own.
     */
    private final WidgetService widgetConfigService;

    @Autowired
    public WidgetConfigItemDAO(WidgetService widgetConfigService) {
        this.widgetConfigService = widgetConfigService;
    }

    @Override
    public WidgetConfigItem findOne(Integer id) {
        // Scans a freshly built list; an unknown id, or any id when nothing is stored, makes
        // Optional.get throw NoSuchElementException.
        return getWidgetConfigItems().stream().filter(i -> Objects.equals(i.getId(), id)).findFirst().get();
    }

    @Override
    public List<WidgetConfigItem> findByFilter(RecordSetPageInfo pageInfo, Filter filter) {
        // Paging and filter arguments are not used, so callers always get the full list.
        return getWidgetConfigItems();
    }

    @Override
    public WidgetConfigItem saveItem(WidgetConfigItem item) {
        WidgetService.WidgetConfigs widgetConfigs = widgetConfigService.getWidgetConfigs();
        // When nothing is stored yet, an empty container is made so that the first save creates
        // the collection.
        if (widgetConfigs == null) {
            widgetConfigs = new WidgetService.WidgetConfigs();
            widgetConfigs.setWidgetConfigs(new ArrayList<>());
        }
        // Keyed by item id; two configs holding the same id would make toMap throw
        // IllegalStateException.
        Map<Integer, WidgetService.WidgetConfig> wcMap = widgetConfigs.getWidgetConfigs()
                .stream().collect(Collectors.toMap(wc -> wc.getWidgetConfigItem().getId(), wc -> wc));
        if (item.getId() == null) {
            // A null id marks a new item, e.g. existing ids {1, 4} give it id 5.
            item.setId(generateNewId(wcMap.keySet()));
            WidgetService.WidgetConfig wc = new WidgetService.WidgetConfig();
            wc.setWidgetConfigItem(item);
            widgetConfigs.getWidgetConfigs().add(wc);
        } else {
            // An update to an id that is not stored is rejected rather than added.
            if (!wcMap.containsKey(item.getId())) throw new IllegalArgumentException();
            // Only the item is swapped, so the WidgetConfig wrapper and whatever else it holds
            // stay in place.
            wcMap.get(item.getId()).setWidgetConfigItem(item);
        }
        try {
            widgetConfigService.saveWidgetConfigs(widgetConfigs);
        } catch (ObjectOptimisticLockingFailureException e) {
            throw e;
        }
        // Reads back from the service so the caller sees the saved state.
        return findOne(item.getId());
    }

    @Override
    public void delete(Integer[] ids) {
        List<Integer> idsList = Arrays.asList(ids);
        WidgetService.WidgetConfigs widgetConfigs = widgetConfigService.getWidgetConfigs();
        // Keeps every config whose item id is not in the request; ids that match nothing are
        // ignored.
        List<WidgetService.WidgetConfig> wcs = widgetConfigs.getWidgetConfigs().stream()
                .filter(wc -> !idsList.contains(wc.getWidgetConfigItem().getId()))
                .collect(Collectors.toList());
        widgetConfigs.setWidgetConfigs(wcs);
        widgetConfigService.saveWidgetConfigs(widgetConfigs);
    }

    @Override
    public List<WidgetConfigItem> findByIds(String[] ids) {
        // Integer.valueOf throws NumberFormatException for a non-numeric id string.
        List<Integer> idsList = Arrays.stream(ids).map(id -> Integer.valueOf(id)).collect(Collectors.toList());
        return getWidgetConfigItems().stream().filter(i -> idsList.contains(i.getId())).collect(Collectors.toList());
    }

    public List<WidgetConfigItem> getWidgetConfigItems() {
        WidgetService.WidgetConfigs value = widgetConfigService.getWidgetConfigs();
        if (value != null) {
            return value.getWidgetConfigs().stream().map(wc -> wc.getWidgetConfigItem()).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private Integer generateNewId(Set<Integer> existIds) {
        // An empty set gives orElse(0), so the first id is 1; ids {2, 7} give 8.
        return existIds.stream().max((i1, i2) -> i1.compareTo(i2)).orElse(0) + 1;
    }
}
