/*
 * Manages workplace widget items, which are stored inside each WidgetConfig of the WidgetService
 * collection rather than on their own. So every lookup walks all configs, and every write saves
 * the whole collection back. An item belongs to the config whose item id equals its
 * widgetConfigId. findByFilter lists one config's items by the filter's master id, and
 * findByWorkplaceId pairs each item of a workplace with its owning config item. Ids are unique
 * across all configs, not per config, because generateNewId scans every nested list.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.dao;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityInstanceNotFoundException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Filter;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WorkplaceWidgetItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WorkplaceWidgetInfo;
import ru.ralvotec.abi.modules.stimate.dashboard.item.service.WidgetService;

@Component
@Lazy
public class WorkplaceWidgetItemDAO implements EntityDAO<WorkplaceWidgetItem> {

    private final WidgetService widgetConfigService;
    /**
     * Id given to the first item when no item with a positive id exists.
     */
    private static final int INITIAL_ID = 1;

    @Autowired
    public WorkplaceWidgetItemDAO(WidgetService widgetConfigService) {
        this.widgetConfigService = widgetConfigService;
    }

    @Override
    public WorkplaceWidgetItem findOne(Integer id) {
        // A null id fails here with NullPointerException instead of matching nothing.
        Preconditions.checkNotNull(id);
        // Searches every config and returns the first item with that id, or null when none has it.
        for (WidgetService.WidgetConfig wc : widgetConfigService.getWidgetConfigs().getWidgetConfigs()) {
            if (wc.getWorkplaceWidgetItems() != null) {
                for (WorkplaceWidgetItem wwi : wc.getWorkplaceWidgetItems()) {
                    if (wwi.getId().equals(id)) return wwi;
                }
            }
        }
        return null;
    }

    @Override
    public List<WorkplaceWidgetItem> findByFilter(RecordSetPageInfo pageInfo, Filter filter) throws EntityInstanceNotFoundException {
        Preconditions.checkNotNull(filter);
        Preconditions.checkNotNull(filter.getMasterId());
        // With nothing stored, an empty list is returned instead of the not-found exception below.
        if (widgetConfigService.getWidgetConfigs() == null) return Collections.emptyList();
        for (WidgetService.WidgetConfig wc : widgetConfigService.getWidgetConfigs().getWidgetConfigs()) {
            // A matching config that has no item list yields an empty list.
            if (wc.getWidgetConfigItem().getId().equals(filter.getMasterIdAsInt())) {
                return wc.getWorkplaceWidgetItems() != null ? wc.getWorkplaceWidgetItems() : Collections.emptyList();
            }
        }
        // A master id that matches no config is reported as a missing entity.
        throw new EntityInstanceNotFoundException("Запись WidgetConfig id =[" + filter.getMasterId() + "] не найдена");
    }

    @Override
    public WorkplaceWidgetItem saveItem(WorkplaceWidgetItem item) {
        WidgetService.WidgetConfigs widgetConfigs = widgetConfigService.getWidgetConfigs();
        for (WidgetService.WidgetConfig wc : widgetConfigs.getWidgetConfigs()) {
            // The owning config is chosen by the item's widgetConfigId.
            if (wc.getWidgetConfigItem().getId().equals(item.getWidgetConfigId())) {
                // The list is created on first use, so the lookups below never see null.
                if (wc.getWorkplaceWidgetItems() == null) wc.setWorkplaceWidgetItems(new ArrayList<>());
                Map<Integer, WorkplaceWidgetItem> wwiMap = wc.getWorkplaceWidgetItems()
                        .stream().collect(Collectors.toMap(wi -> wi.getId(), wi -> wi));
                if (item.getId() == null) {
                    // The id comes from all configs: items 3 in one config and 5 in another give
                    // 6.
                    item.setId(generateNewId(widgetConfigs));
                    wc.getWorkplaceWidgetItems().add(item);
                } else {
                    if (!wwiMap.containsKey(item.getId()))
                        throw new IllegalArgumentException("Данную запись невозможно сохранить");
                    // Removing the old object and appending the new one moves an updated item to
                    // the end of its config's list.
                    wc.getWorkplaceWidgetItems().remove(wwiMap.get(item.getId()));
                    wc.getWorkplaceWidgetItems().add(item);
                }
                widgetConfigService.saveWidgetConfigs(widgetConfigs);
                // Reads back through findOne, which searches all configs again.
                return findOne(item.getId());
            }
        }
        // Reached when no config has the item's widgetConfigId.
        throw new IllegalArgumentException("Данную запись невозможно сохранить");
    }

    @Override
    public void delete(Integer[] ids) {
        // With nothing stored there is nothing to remove or save.
        if (widgetConfigService.getWidgetConfigs() == null) return;
        // Copied into an ArrayList because found ids are removed from it, which the fixed-size
        // Arrays.asList list would not allow.
        List<Integer> idsList = new ArrayList<>(Arrays.asList(ids));
        WidgetService.WidgetConfigs widgetConfigs = widgetConfigService.getWidgetConfigs();
        for (WidgetService.WidgetConfig wc : widgetConfigs.getWidgetConfigs()) {
            if (wc.getWorkplaceWidgetItems() != null) {
                Iterator<WorkplaceWidgetItem> it = wc.getWorkplaceWidgetItems().iterator();
                while (it.hasNext()) {
                    WorkplaceWidgetItem wi = it.next();
                    if (idsList.contains(wi.getId())) {
                        it.remove();
                        // getId returns an Integer, so this calls remove(Object) and drops the
                        // value, not the element at that index.
                        idsList.remove(wi.getId());
                        // saved early once every requested id has been removed
                        if (idsList.isEmpty()) {
                            widgetConfigService.saveWidgetConfigs(widgetConfigs);
                            return;
                        }
                    }
                }
            }
        }
        // Reached when some ids were not found; the removals that were made are still saved.
        widgetConfigService.saveWidgetConfigs(widgetConfigs);
    }

    @Override
    public List<WorkplaceWidgetItem> findByIds(String[] ids) {
        throw new UnsupportedOperationException();
    }

    public List<WorkplaceWidgetInfo> findByWorkplaceId(int currentWorkplaceId) {
        if (widgetConfigService.getWidgetConfigs() == null) return Collections.emptyList();
        List<WorkplaceWidgetInfo> result = new ArrayList<>();
        WidgetService.WidgetConfigs widgetConfigs = widgetConfigService.getWidgetConfigs();
        for (WidgetService.WidgetConfig wc : widgetConfigs.getWidgetConfigs()) {
            if (wc.getWorkplaceWidgetItems() != null) {
                for (WorkplaceWidgetItem wwi : wc.getWorkplaceWidgetItems()) {
                    // The int is boxed so equals compares Integer values; an item with a null
                    // workplace id never matches.
                    if (Integer.valueOf(currentWorkplaceId).equals(wwi.getWorkplaceId())) {
                        result.add(new WorkplaceWidgetInfo(wc.getWidgetConfigItem(), wwi));
                    }
                }
            }
        }
        return result;
    }

    private Integer generateNewId(WidgetService.WidgetConfigs widgetConfigs) {
        int id = 0;
        for (WidgetService.WidgetConfig wc : widgetConfigs.getWidgetConfigs()) {
            if (wc.getWorkplaceWidgetItems() != null) {
                for (WorkplaceWidgetItem wwi : wc.getWorkplaceWidgetItems()) {
                    if (wwi.getId() > id) id = wwi.getId();
                }
            }
        }
        // Only ids above zero count; with none, INITIAL_ID is used, otherwise max plus one, e.g.
        // {3, 5} gives 6.
        return id == 0 ? INITIAL_ID : id + 1;
    }
}
