package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHiddenChangeEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.events.ColumnGroupStateChangeEvent;

/**
 * This class adds following functions to ColumnModel<br>
 * - expand/collapse header groups (restore columns visibility state after expand for example)<br>
 * - controlling visibility of different grouped columns
 */
public class AbiColumnModel<M> extends ColumnModel<M> implements ColumnGroupStateChangeEvent.HasColumnGroupStateChangeEventHandlers {
	/**
	 * Wanted visibility per column index, taken from isHidden() at the last update and changed by
	 * setVisible; expanding a group restores hidden flags from it.
	 */
	private final Map<Integer, Boolean> visibles = new HashMap<Integer, Boolean>(); 
	private final Set<Integer> ungrouped = new HashSet<Integer>();
	
	public AbiColumnModel(List<ColumnConfig<M, ?>> configs) {
		super(configs);
		updateVisiblesInternal();
	}
	
	/**
	 * Updates column visibles state manually, this is account for any changes of ColumnConfig.isHidden() method.
	 */
	public void upadateVisibles() {
		updateVisiblesInternal();
	}
	
	public void expandGroup(HeaderGroupConfig headerGroup) {
		expandCollapseGroup(headerGroup, false, true);
	}
	
	public void collapseGroup(HeaderGroupConfig headerGroup) {
		expandCollapseGroup(headerGroup, true, true);
	}
	
	public void setVisible(final int colIndex, final boolean isVisible) {
		visibles.put(colIndex, isVisible);
		HeaderGroupConfig groupConfig;
		boolean fireEvent = false;
		if ((groupConfig = getColumnGroup(colIndex)) == null) {
			// Column is outside any group
			if (ungrouped.contains(colIndex)) {
				HeaderGroupConfig subGroup = getColumnSubGroup(colIndex);
				if (subGroup != null) {
					for (int i = subGroup.getColumn(); i < subGroup.getColumn() + subGroup.getColspan(); i++) {
						HeaderGroupConfig innerGroup = getColumnGroup(i);
						if (innerGroup != subGroup && !isGroupExpanded(innerGroup)) {
							// Columns of a collapsed inner group stay hidden, as on expand
							continue;
						}
						getColumn(i).setHidden(!isVisible || visibles.get(i) == false);
					}
				}
			} else {
				getColumn(colIndex).setHidden(!isVisible);				
			}
			fireEvent = true;
		} else {
			// Column is within group and group is expanded
			if (ungrouped.contains(groupConfig.getColumn() - 1)) {
				getColumn(colIndex).setHidden(!isVisible);
				fireEvent = true;
				if (!canExpandGroup(groupConfig)) {
					ungrouped.remove(groupConfig.getColumn() - 1);
					getColumn(groupConfig.getColumn() - 1).setHidden(false);
				}
			}
		}
		if (fireEvent) {
			fireEvent(new ColumnHiddenChangeEvent(colIndex, getColumn(colIndex)));
		}
	}
	
	/**
	 * Of the groups covering the column, takes the one with the largest start. E.g. groups at 1
	 * (colspan 5) and 3 (colspan 2): column 4 gives the group at 3, column 2 the one at 1; null if
	 * none covers it.
	 */
	public HeaderGroupConfig getColumnGroup(int column) {
		HeaderGroupConfig result = null;
		for (HeaderGroupConfig group : getHeaderGroups()) {
			if (group.getColumn() <= column && column < group.getColumn() + group.getColspan()) {
				// Select most internal group
				if (result == null || result.getColumn() < group.getColumn()) {
					result = group;
				}
			}
		}
		return result;
	}

	/**
	 * First group starting at column + 1, i.e. the group this column stands in for, or null.
	 */
	public HeaderGroupConfig getColumnSubGroup(int column) {
		HeaderGroupConfig result = null;
		for (HeaderGroupConfig group : getHeaderGroups()) {
			if (group.getColumn() == column + 1) {
				result = group;
				break;
			}
		}
		return result;
	}
	
	public boolean isVisible(int colIndex) {
		return visibles.get(colIndex);
	}

	/**
	 * True when any column left after dropping inner groups' columns is wanted visible. E.g. a
	 * group at 2 with colspan 4 covers 2..5; an inner group at 4 with colspan 2 drops 4 and 5, so
	 * only 2 and 3 count.
	 */
	public boolean canExpandGroup(HeaderGroupConfig headerGroup) {
		final int groupStart = headerGroup.getColumn();
		final int groupEnd = headerGroup.getColumn() + headerGroup.getColspan();
		
		Set<Integer> columnsIndexes = new HashSet<Integer>();
		for (int i = headerGroup.getColumn(); i < headerGroup.getColumn() + headerGroup.getColspan(); i++) {
			columnsIndexes.add(i);
		}
		
		// calc columns will actually presented after group expansion
		for (HeaderGroupConfig group : getHeaderGroups()) {
			final int currentGroupStart = group.getColumn();
			if (groupStart < currentGroupStart && currentGroupStart <= groupEnd) {
				for (int i = currentGroupStart; i < currentGroupStart + group.getColspan(); i++) {
					columnsIndexes.remove(i);
				}
			}
		}
		
		for (Integer ci : columnsIndexes) {
			if (visibles.get(ci)) 
				return true;
		}
		return false;
	}
	
	@Override
	public HandlerRegistration addColumnGroupStateChangeEventHandler(
			ColumnGroupStateChangeEvent.ColumnGroupStateChangeEventHandler handler) {
		return ensureHandlers().addHandler(ColumnGroupStateChangeEvent.TYPE, handler);
	}
		
	public void expandCollapseGroup(HeaderGroupConfig headerGroup, boolean isCollapse, boolean fireEvent) {
		final int groupStart = headerGroup.getColumn();
		final int groupEnd = headerGroup.getColumn() + headerGroup.getColspan();
		
		if (fireEvent)
			fireEvent(new ColumnGroupStateChangeEvent(groupStart, getColumn(groupStart), headerGroup, !isCollapse));
		
		final int groupedColumnIndex = headerGroup.getColumn() - 1;
		if (isCollapse)
			ungrouped.remove(groupedColumnIndex);
		else
			ungrouped.add(groupedColumnIndex);
		
		Set<Integer> groupColumnsIndexes = new HashSet<Integer>();
		for (int i = groupStart; i < groupEnd; i++) {
			groupColumnsIndexes.add(i);
		}
		
		if (isCollapse) { // collapse
			// hide all columns under group
			for (Integer index : groupColumnsIndexes) {
				getColumn(index).setHidden(true);
			}
		} else {
			// collapse inner groups and exclude their columns from restoring visibility
			for (HeaderGroupConfig headerGroupConfig : getHeaderGroups()) {
				final int otherGroupStart = headerGroupConfig.getColumn();
				if (groupStart < otherGroupStart && otherGroupStart <= groupEnd) {
					for (int i = otherGroupStart; i < otherGroupStart + headerGroupConfig.getColspan(); i++) {
						groupColumnsIndexes.remove(i);
					}
					expandCollapseGroup(headerGroupConfig, true, false);
				}
			}
			
			for (Integer index : groupColumnsIndexes) {
				getColumn(index).setHidden(!visibles.get(index));
			}
		}
		
		if (fireEvent) {
			ColumnConfig<M, ?> groupedColumn = getColumn(groupedColumnIndex);
			groupedColumn.setHidden(!isCollapse);
			fireEvent(new ColumnHiddenChangeEvent(groupStart - 1, groupedColumn));
		}		
	}
	
	public boolean isGroupExpanded(HeaderGroupConfig groupConfig) {
		return ungrouped.contains(groupConfig.getColumn() - 1);
	}
		
	/**
	 * Keys the map by each config's current index, then hides every column inside any group.
	 */
	private void updateVisiblesInternal() {
		visibles.clear();
		for (ColumnConfig<M, ?> cc : configs) {
			visibles.put(indexOf(cc), !cc.isHidden());
		}
		// hide any grouped columns
		for (HeaderGroupConfig config : getHeaderGroups()) {
			final int groupStart = config.getColumn();
			final int groupEnd = config.getColumn() + config.getColspan();
			for (int c = groupStart; c < groupEnd; c++) {
				getColumn(c).setHidden(true);
			}
		}		
	}
}
