/*
 * Builds the fixed column layout of the grid that lists change-log records. It has nine columns in
 * a set order, each bound to one accessor from StimateChangesLogProperties and titled from the
 * I18n messages. The column configs are made once in a static initializer, and the same list is
 * handed to every instance through the constructor. Dates render in a medium date-time format. The
 * two state columns use a cell that wraps the text in a span with a qtip attribute, which a
 * QuickTip on the grid shows as a tooltip.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

public class StimateChangesLogColumnModel extends ColumnModel<StimateChangesLog> {

    /**
     * Header texts for the columns; GWT.create generates the implementation, and each default
     * message applies when no locale-specific translation replaces it.
     */
    public interface I18n extends Messages {
        static I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Идентификатор записи")
        String entityIdColumn();

        @DefaultMessage("Наименование записи")
        String entityNameColumn();

        @DefaultMessage("Тип действия")
        String actionTypeNameColumn();

        @DefaultMessage("Имя пользователя")
        String userNameColumn();

        @DefaultMessage("Конфигурация")
        String configNameColumn();

        @DefaultMessage("IP-адрес")
        String ipAddressColumn();

        @DefaultMessage("Дата")
        String eventDateColumn();

        @DefaultMessage("Предыдущее состояние")
        String oldStateColumn();

        @DefaultMessage("Текущее состояние")
        String newStateColumn();
    }

    /**
     * Built once in the static block and shared by every instance, so a change to any config here
     * (width, cell, header) reaches every grid that uses this column model.
     */
    private static List<ColumnConfig<StimateChangesLog, ?>> columnConfigs;

    static {
        ColumnConfig<StimateChangesLog, Integer> idColumn = new ColumnConfig<StimateChangesLog, Integer>(
                StimateChangesLogProperties.INSTANCE.entityId(), 160, I18n.MESSAGES.entityIdColumn());
        ColumnConfig<StimateChangesLog, String> nameColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.entityName(), 200, I18n.MESSAGES.entityNameColumn());
        // Made without a width, as are the config name and IP address columns, so these take the
        // library's default width and get their headers through setHeader instead.
        ColumnConfig<StimateChangesLog, String> actionTypeNameColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.actionTypeName()
        );
        actionTypeNameColumn.setHeader(I18n.MESSAGES.actionTypeNameColumn());
        ColumnConfig<StimateChangesLog, String> userNameColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.userName(), 160, I18n.MESSAGES.userNameColumn());
        ColumnConfig<StimateChangesLog, String> configNameColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.configName()
        );
        configNameColumn.setHeader(I18n.MESSAGES.configNameColumn());
        ColumnConfig<StimateChangesLog, String> ipAddressColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.ipAddress()
        );
        ipAddressColumn.setHeader(I18n.MESSAGES.ipAddressColumn());
        ColumnConfig<StimateChangesLog, Date> dateColumn = new ColumnConfig<StimateChangesLog,Date>(
                StimateChangesLogProperties.INSTANCE.eventDate(), 160, I18n.MESSAGES.eventDateColumn());
        // Replaces the default cell so the date is formatted on the client with the locale's
        // medium date-time pattern.
        dateColumn.setCell(new DateCell(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)));
        ColumnConfig<StimateChangesLog, String> oldStateColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.oldState(), 320, I18n.MESSAGES.oldStateColumn());
        oldStateColumn.setCell(new ToolTipTextCell());
        ColumnConfig<StimateChangesLog, String> newStateColumn = new ColumnConfig<StimateChangesLog,String>(
                StimateChangesLogProperties.INSTANCE.newState(), 320, I18n.MESSAGES.newStateColumn());
        newStateColumn.setCell(new ToolTipTextCell());

        // The list order is the left-to-right display order; Arrays.asList gives a fixed-size
        // list, so columns cannot be added to or removed from it later.
        columnConfigs = Arrays.asList(idColumn, nameColumn, actionTypeNameColumn, userNameColumn, configNameColumn, ipAddressColumn, dateColumn, oldStateColumn, newStateColumn);
    }

    /**
     * Text cell that also puts the whole value into a qtip attribute, so the grid's QuickTip can
     * show it on hover; the old and new state columns use it at a width of 320.
     */
    private static class ToolTipTextCell extends TextCell {

        @Override
        public void render(Cell.Context context, SafeHtml value, SafeHtmlBuilder sb) {
            // A null value renders nothing at all, leaving the cell empty rather than writing an
            // empty span.
            if (value != null) {
                // The text is escaped before it goes into the single-quoted attribute, so a quote
                // inside it cannot close the attribute; the body is appended as the SafeHtml it
                // already is.
                sb.appendHtmlConstant("<span qtip='" + SafeHtmlUtils.htmlEscape(value.asString()) + "'>");
                sb.append(value);
                sb.appendHtmlConstant("</span>");
            }
        }
        
    }

    /**
     * Hands over the shared static list, so every instance shows the same columns.
     */
    public StimateChangesLogColumnModel() {
        super(columnConfigs);
    }

}
