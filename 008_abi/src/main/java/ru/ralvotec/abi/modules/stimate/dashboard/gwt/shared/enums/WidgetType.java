/*
 * Lists the widget kinds a widget config can take, each carrying a display note returned through
 * BaseEnumWithNote.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums;

public enum WidgetType implements BaseEnumWithNote {
    DocumentsGrid("C\u043f\u0438\u0441\u043e\u043a \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432"),
    DocumentCard("Карточка документа"),
    DocumentsStripe("Лента документов"),
    BarChart("Горизонтальная столбчатая диаграмма"),
    ColumnChart("Вертикальная столбчатая диаграмма"),
    Links("Панель ярлыков");

    private String note;

    /**
     * EnumPropertyAdapter uses ordinals as ids, so reordering or inserting constants changes which
     * constant an existing id selects.
     */
    private WidgetType(String note) {
        this.note = note;
    }

    @Override
    public String note() {
        return note;
    }

    /**
     * Maps an ordinal back to its constant, returning null for negatives and values past the end:
     * 5 gives Links, 6 gives null.
     */
    public static WidgetType forValue(int value) {
        if (value < 0 || WidgetType.values().length <= value) {
            return null;
        }
        return WidgetType.values()[value];
    }
}
