/*
 * Builds space-separated CSS class strings for grid cells and rows from a record and column or
 * table metadata. getCellStyle adds a red colour class for negative numbers in red-negative
 * columns and a class for the value's lock state. getRowStyle adds text colour, text style and
 * background colour classes read from the record fields that the table's grid metadata names. The
 * nested subclass forwards both calls to another decorator.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Strings;

import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.LockStatus;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.RecordSetGridResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;

public class RecordCellDecorator {
    
    /**
     * Forwards both methods to the wrapped decorator; with a null delegate both return an empty
     * string.
     */
    public static class DelegatingRecordCellDecorator extends RecordCellDecorator  {
        private final RecordCellDecorator delegate;
        public DelegatingRecordCellDecorator(RecordCellDecorator delegate) {
            super();
            this.delegate = delegate;
        }
        
        @Override
        public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata) {
            return delegate != null? delegate.getCellStyle(record, metadata, tableMetadata) : "";
        }
        
        @Override
        public String getRowStyle(Record record, BaseTableMetadata<?> tableMetadata) {
            return delegate != null? delegate.getRowStyle(record, tableMetadata) : "";
        }
        
        
    }

    /**
     * A background field value meaning no background; rows holding it get no background class.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "0";
    
    public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata)  {
        StringBuilder result =new  StringBuilder("");
        RecordValueProperties properties = record.getProperty(metadata.getFieldName());
        if(metadata.isRedNegative()) {
            final String text = record.getText(metadata.getFieldName());
            if(!Strings.isNullOrEmpty(text)) {
                double value;
                try {
                    // Text that does not parse counts as 0 and so is never red; "-12.5" gives the
                    // red class, "abc" gives none.
                    value = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                if(value<0) {
                    // Each class is followed by a space, so a non-empty result ends with one.
                    result.append(StyleUtils.injectColorStyle("#FF0000")+ " ");
                }
            }
        }
        if(properties!=null) {
            // The state is compared with enum ordinals, so reordering LockStatus.RecordValue
            // changes which class is chosen; at most one state class is added, and a state
            // matching none of the four adds nothing.
            if(LockStatus.RecordValue.inherit.ordinal() == properties.getState()) {
                result.append(RecordSetGridResources.INSTANCE.css().inheriteCell()+ " ");
            } else
                if(LockStatus.RecordValue.lock1.ordinal() == properties.getState()) {
                result.append(RecordSetGridResources.INSTANCE.css().locked1Cell()+ " ");
            } else
                if(LockStatus.RecordValue.lock2.ordinal() == properties.getState()) {
                result.append(RecordSetGridResources.INSTANCE.css().locked2Cell()+ " ");
            } else
                if(LockStatus.RecordValue.lock3.ordinal() == properties.getState()) {
                result.append(RecordSetGridResources.INSTANCE.css().locked3Cell()+ " ");
            }
        }
        return result.toString();
        
    }
    
    public  String getRowStyle(Record record, BaseTableMetadata<?> tableMetadata)  {
        // Null table metadata yields an empty string; non-null metadata is expected to return a
        // grid.
        if(tableMetadata != null ) {
            StringBuilder result =new  StringBuilder("");
            if (!Strings.isNullOrEmpty(tableMetadata.getGrid().getColorField())) {
                // The grid metadata names the record field that holds the colour, and that field's
                // text goes through ColorDelphiUtils to a hex colour.
                String color = record.getText(tableMetadata.getGrid().getColorField());
                if (!Strings.isNullOrEmpty(color)) {
                    result.append(StyleUtils.injectColorStyle(ColorDelphiUtils.getHexColor(color))+ " ");
                }
            }
            if (!Strings.isNullOrEmpty(tableMetadata.getGrid().getStyleField())) {
                 // Appended whenever a style field is named, even when the record's text for it is
                 // empty.
                 result.append(GridUtils.getTextStyle(record.getText(tableMetadata.getGrid().getStyleField()))+ " ");
            }
            if (!Strings.isNullOrEmpty(tableMetadata.getGrid().getBkClrField())) {
                String color = record.getText(tableMetadata.getGrid().getBkClrField());
                // A value equal to the default background is skipped just like an empty one.
                if (!Strings.isNullOrEmpty(color) && !DEFAULT_BACKGROUND_COLOR.equals(color)) {
                    result.append(StyleUtils.injectBackgroundColorStyle(ColorDelphiUtils.getHexColor(color))+ " ");
                }
            }
            return result.toString();
        }
        return "";
    }

}
