/*
 * Puts a fixed set of employee columns at the front of a payroll grid's column list.
 * createBaseColumns builds eight read-only column definitions: name, tab number and position
 * first, then appointment details. The array overload appends the caller's columns after them, and
 * the generic overload applies that result to a table's grid metadata in place.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.util;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.common.shared.util.Lists;

public class PayrollColumnMetadataUtil {

    /**
     * Base columns always come first and keep their order. A null or empty input yields only the
     * eight base columns, and the input array itself is not changed.
     */
    public static ColumnMetadata[] addBaseColumns(ColumnMetadata[] columns) {
        List<ColumnMetadata> cms = createBaseColumns();

        if (!Lists.isNullOrEmpty(columns)) {
            for (ColumnMetadata cm : columns) {
                cms.add(cm);
            }
        }

        return cms.toArray(new ColumnMetadata[] {});
    }

    public static <T extends BaseTableMetadata> T addBaseColumns(T tableMetadata) {
        // The table metadata is changed in place, and the same object is returned for chaining.
        tableMetadata.getGrid().setColumns(addBaseColumns(tableMetadata.getGrid().getColumns()));
        return tableMetadata;
    }

    private static List<ColumnMetadata> createBaseColumns() {
        // A new list is built on each call, so appending caller columns never alters another
        // result.
        List<ColumnMetadata> cms = new ArrayList<ColumnMetadata>();

        // Only the full-name column is fixed; it is the widest at 200 and sortable along with the
        // tab number.
        cms.add(new StimateFieldMetadataBuilder().fieldName("PersonName")
                .header("Фамилия, Имя, Отчество")
                .dataType(Integer.valueOf(-1))
                .width(200)
                .fixed(true)
                .sortable(true)
                .editable(false)
                .asColumnMetadata());

        cms.add(new StimateFieldMetadataBuilder().fieldName("TabNumber").header("Таб. №")
                .dataType(Integer.valueOf(-1)).width(60).editable(false).sortable(true).asColumnMetadata());

        cms.add(new StimateFieldMetadataBuilder().fieldName("Appointment").header("Должность")
                .dataType(Integer.valueOf(-1)).width(160).editable(false).sortable(false)
                .asColumnMetadata());

        // This second column reuses the "Appointment" field, so it gets its own id "Appointment_"
        // to keep the two apart. Like the columns after it, it sets deep(1), while the first three
        // do not.
        cms.add(new StimateFieldMetadataBuilder().id("Appointment_").fieldName("Appointment")
                .header("Название").dataType(Integer.valueOf(-1)).width(160).editable(false)
                .sortable(false)
                .deep(1).asColumnMetadata());

        cms.add(new StimateFieldMetadataBuilder().fieldName("JobMode")
                .header("Форма назначения").dataType(Integer.valueOf(-1)).deep(1).width(140).sortable(false)
                .editable(false).asColumnMetadata());

        cms.add(new StimateFieldMetadataBuilder().fieldName("RateCount").header("Ставка")
                .dataType(Integer.valueOf(-1)).deep(1).width(50).sortable(false).editable(false).asColumnMetadata());

        // The two date columns differ from the rest by dataType 6 and a date-picker edit style.
        // They remain non-editable like every other base column.
        cms.add(new StimateFieldMetadataBuilder().fieldName("FirstDate").header("Назначение")
                .dataType(Integer.valueOf(6)).width(80).deep(1).sortable(false).editable(false)
                .editStyle(new EditStyle[] { EditStyle.datePicker }).asColumnMetadata());

        cms.add(new StimateFieldMetadataBuilder().fieldName("LastDate").header("Снятие")
                .dataType(Integer.valueOf(6)).width(80).deep(1).sortable(false).editable(false)
                .editStyle(new EditStyle[] { EditStyle.datePicker }).asColumnMetadata());

        return cms;
    }

    /**
     * The private constructor keeps the class as static helpers only.
     */
    private PayrollColumnMetadataUtil() {

    }

}
