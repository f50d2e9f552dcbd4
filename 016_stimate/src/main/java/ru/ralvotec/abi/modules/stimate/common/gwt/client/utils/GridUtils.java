/*
 * Turns column metadata into GXT grid settings: CSS class lists from column styles, a configured
 * column config for one metadata entry, header groups from each column's depth, and a text style
 * class from a numeric flag string. setupColumnGroups needs an AbiColumnModel already built from
 * the same metadata array, because it looks columns up by id.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;

import java.util.Stack;

import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.FontStyle;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueComparator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class GridUtils {

	private GridUtils() {

	}

	public static String getStylesClassName( ColumnStyle columnStyle ) {
		return getStylesClassName( columnStyle, false );
	}

	/**
	 * Returns a space-separated class list with a trailing space; bold with right alignment gives
	 * the bold class, a space, the right-align class and a space. It returns null for a null
	 * style, or when nothing was added, which can happen only when alignment is skipped.
	 */
	public static String getStylesClassName( ColumnStyle columnStyle, boolean skipAlign ) {

		if( columnStyle != null ) {
			StringBuilder sb = new StringBuilder();
			for( FontStyle fontStyle : columnStyle.getFontStyle() )
				switch( fontStyle ) {
					case BOLD:
						sb.append( AbiCommonResources.CSS.bold() ).append( " " );
						break;
					case ITALIC:
						sb.append( AbiCommonResources.CSS.italic() ).append( " " );
						break;
					case UNDERLINE:
						sb.append( AbiCommonResources.CSS.underline() ).append( " " );
						break;
					case STRIKE:
						sb.append( AbiCommonResources.CSS.strike() ).append( " " );
						break;
					default:
						break;
				}

			if( !skipAlign )
				switch( columnStyle.getAlign() ) {
					case CENTER:
						sb.append( AbiCommonResources.CSS.alignCenter() ).append( " " );
						break;
					case RIGHT:
						sb.append( AbiCommonResources.CSS.alignRight() ).append( " " );
						break;
					case LEFT:
					default:
						sb.append( AbiCommonResources.CSS.alignLeft() ).append( " " );
						break;
				}

			// Colors are added as the class names StyleUtils returns for them.
			if( columnStyle.getColor() != null )
				sb.append(StyleUtils.injectColorStyle( columnStyle.getColor() ) ).append( " " );
			if( columnStyle.getBackGround() != null )
				sb.append(StyleUtils.injectBackgroundColorStyle(columnStyle.getBackGround()) ).append( " " );

			return Strings.isNullOrEmpty( sb.toString() ) ? null : sb.toString();
		}
		else {
			return null;
		}
	}

	public static ColumnConfig<Record, RecordValue> createColumnConfig( ColumnMetadata columnMetadata,
			Cell<RecordValue> cell ) {
			// The value provider reads the value by field name and column id, and the comparator
			// sorts by the column's data type.
			RecordValueValueProvider valueProvider = new RecordValueValueProvider(columnMetadata.getFieldName(), columnMetadata.getId());
			ColumnConfig<Record, RecordValue> cc = new ColumnConfig<Record, RecordValue>(valueProvider);

			cc.setCellClassName( getStylesClassName( columnMetadata.getValueStyle() ) );
			cc.setColumnHeaderClassName( getStylesClassName( columnMetadata.getHeaderStyle() ) );
			cc.setHeader( columnMetadata.getHeader() );
			cc.setHidden( columnMetadata.isHidden() );
			cc.setSortable( columnMetadata.isSortable() );
			cc.setComparator( new RecordValueComparator( columnMetadata.getDataType() ) );

			if( !Strings.isNullOrEmpty( columnMetadata.getToolTip() ) )
				cc.setToolTip( new SafeHtmlBuilder().appendEscaped( columnMetadata.getToolTip() ).toSafeHtml() );

			cc.setCell( cell );
			// A set width is raised to at least 20, so 5 becomes 20; with no width the config
			// keeps its default.
			if (columnMetadata.getWidth() != null)
				cc.setWidth(Math.max(columnMetadata.getWidth(), 20));

			return cc;
	}

	public static void setupColumnGroups(ColumnModel<Record> cm, ColumnMetadata[] columnsMetadata){
		// Stack of the indexes of columns that head open groups; its size is the current depth.
		// Column 0 has no previous column, so the loop starts at 1. A column deeper than the stack
		// makes the column before it a group head.
		Stack<Integer> parents = new Stack<Integer>();
		for (int i = 1; i < columnsMetadata.length; i++) {
			int deep = columnsMetadata[i].getDeep();
			if (deep > parents.size()){
				parents.push(i-1);
			}else{
				// A shallower column closes groups. For depths 0,1,1,0, index 3 pops head 0 and
				// adds a group on header row 0, starting at column 1 with span 3-0-1 = 2 and
				// labelled with the head's header.
				while(deep < parents.size()){
                    int j = parents.pop();
                    ColumnConfig<Record, ?> groupColumn = cm.findColumnConfig(columnsMetadata[j].getId());
                    int pos =  cm.indexOf(groupColumn);
                    SafeHtml header = groupColumn.getHeader();
                    cm.addHeaderGroup(parents.size(), pos+1, new HeaderGroupConfig(header, 1, i-j-1));
				}
			}
		}

        // Закрываем оставшиеся группы
        int i = columnsMetadata.length;
        // Groups still open at the end run to the last column, with the array length used as the
        // closing index.
        while(parents.size() > 0) {
            int j = parents.pop();
            ColumnConfig<Record, ?> groupColumn = cm.findColumnConfig(columnsMetadata[j].getId());
            int groupColumnIndex =  cm.indexOf(groupColumn);
            SafeHtml header = groupColumn.getHeader();
            cm.addHeaderGroup(parents.size(), groupColumnIndex + 1, new HeaderGroupConfig(header, 1, i-j-1));
        }

        ((AbiColumnModel)cm).upadateVisibles();
	}

	/**
	 * Picks a CSS class by testing bits of the parsed number. A null, empty or non-numeric string
	 * gives an empty string.
	 */
	public static String getTextStyle(String style){
		String result = "";

		if (!Strings.isNullOrEmpty(style)){
		    try {
    			int styleInt = Integer.parseInt(style);
    			if (((styleInt & 0x01) == 0x01))
    				result = AbiCommonResources.CSS.bold();
    			if (((styleInt & 0x02) == 0x02))
    				result = AbiCommonResources.CSS.italic();
    			if (((styleInt & 0x04) == 0x04))
    				result = AbiCommonResources.CSS.underline();
    			if (((styleInt & 0x08) == 0x08))
    				result = AbiCommonResources.CSS.strike();
		    } catch( NumberFormatException e ) {}
		}
		return result;
	}
}
