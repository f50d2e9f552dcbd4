/*
 * Builds one widget config holding a single item with id 1 and serves it from a mocked
 * WidgetService. It then deletes ids 1 and 99. The item must be gone and the configs must still be
 * saved, even though 99 matches nothing.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.dao;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WorkplaceWidgetItem;
import ru.ralvotec.abi.modules.stimate.dashboard.item.service.WidgetService;

class WorkplaceWidgetItemDAOTest {

    @Test
    void deleteWithAnUnknownIdStillSavesTheRemoval() {
        WorkplaceWidgetItem item = new WorkplaceWidgetItem();
        item.setId(1);
        WidgetService.WidgetConfig config = new WidgetService.WidgetConfig();
        // Copied into an ArrayList because Arrays.asList is fixed-size, and removing from it would
        // throw UnsupportedOperationException.
        config.setWorkplaceWidgetItems(new ArrayList<>(Arrays.asList(item)));
        WidgetService.WidgetConfigs configs = new WidgetService.WidgetConfigs();
        configs.setWidgetConfigs(new ArrayList<>(Arrays.asList(config)));
        WidgetService service = mock(WidgetService.class);
        when(service.getWidgetConfigs()).thenReturn(configs);

        // Only 1 exists in the config, so this covers a delete where just part of the ids match.
        new WorkplaceWidgetItemDAO(service).delete(new Integer[] { 1, 99 });

        assertTrue(config.getWorkplaceWidgetItems().isEmpty());
        // saveWidgetConfigs must receive the configs object the mock handed out; the empty list
        // checked above shows the DAO changed it in place.
        verify(service).saveWidgetConfigs(configs);
    }
}
