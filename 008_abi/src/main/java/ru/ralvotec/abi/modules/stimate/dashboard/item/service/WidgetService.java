/*
 * Contract for storing dashboard settings. Widget configurations and all users' widget positions
 * are each read and saved as one whole value, while link items are kept per user and added or
 * removed one at a time. The nested classes are the Serializable shapes of those stored values.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.service;

import java.io.Serializable;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WidgetConfigItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WorkplaceWidgetItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;

/**
 * Dashboard widget configuration, users' widget positions and users' link items. Each get returns
 * null while nothing is stored.
 */
public interface WidgetService {

    /**
     * Returns the whole configuration set; to change one widget, a caller edits this set and hands
     * all of it to saveWidgetConfigs.
     */
    WidgetConfigs getWidgetConfigs();

    void saveWidgetConfigs(WidgetConfigs widgetConfigs);

    /**
     * saveUserWidgetsPositions takes the full list covering all users.
     */
    UserWidgetsPositions getUserWidgetsPositions();

    void saveUserWidgetsPositions(UserWidgetsPositions positions);

    LinkItem[] getUserLinkItems(Integer userId);

    /**
     * Takes the owning user's id along with the item; removeLinkItem finds an item by that user id
     * and the item's string id.
     */
    LinkItem saveUserLinkItem(Integer userId, LinkItem item);

    void removeLinkItem(Integer userId, String id);

    /**
     * All configured widgets, stored as one value.
     */
    class WidgetConfigs implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Starts as null until set; no default list is created.
         */
        private List<WidgetConfig> widgetConfigs;

        public List<WidgetConfig> getWidgetConfigs() {
            return widgetConfigs;
        }

        public void setWidgetConfigs(List<WidgetConfig> widgetConfigs) {
            this.widgetConfigs = widgetConfigs;
        }
    }

    /**
     * One configured widget and its placements on workplaces.
     */
    class WidgetConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        private WidgetConfigItem widgetConfigItem;
        /**
         * Placements are stored together with this configuration rather than separately.
         */
        private List<WorkplaceWidgetItem> workplaceWidgetItems;

        public WidgetConfigItem getWidgetConfigItem() {
            return widgetConfigItem;
        }

        public void setWidgetConfigItem(WidgetConfigItem widgetConfigItem) {
            this.widgetConfigItem = widgetConfigItem;
        }

        public List<WorkplaceWidgetItem> getWorkplaceWidgetItems() {
            return workplaceWidgetItems;
        }

        public void setWorkplaceWidgetItems(List<WorkplaceWidgetItem> workplaceWidgetItems) {
            this.workplaceWidgetItems = workplaceWidgetItems;
        }
    }

    /**
     * Positions users have moved widgets to, for all users, stored as one value.
     */
    class UserWidgetsPositions implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * One flat list across users; each position belongs to a user through its userId.
         */
        private List<UserWidgetPosition> positions;

        public List<UserWidgetPosition> getPositions() {
            return positions;
        }

        public void setPositions(List<UserWidgetPosition> positions) {
            this.positions = positions;
        }
    }

    /**
     * A user's own column and row of one workplace widget.
     */
    class UserWidgetPosition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * userId and workplaceWidgetId together say whose position of which widget this is; column
         * and row are int, so they read 0 until set.
         */
        private Integer id;
        private Integer userId;
        private Integer workplaceWidgetId;
        private int column;
        private int row;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public Integer getWorkplaceWidgetId() {
            return workplaceWidgetId;
        }

        public void setWorkplaceWidgetId(Integer workplaceWidgetId) {
            this.workplaceWidgetId = workplaceWidgetId;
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
    }
}
