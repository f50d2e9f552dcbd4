/*
 * Static helpers over column metadata: lookups by id or field name, a round trip between grid sort
 * state and a semicolon-separated field string, in-place caption and visibility changes, and
 * merging override columns into the originals they replace. getSortedFields writes field names
 * with a leading minus for descending order, and getSortState parses that text back, taking the
 * first column that carries each name. Several methods change the metadata objects they are given
 * instead of copying them.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadataChange;

public class ColumnMetadataUtils {
	/**
	 * Returns the first column whose id equals columnId, or null when none does; a null columnId
	 * matches a column whose id is null.
	 */
	public static ColumnMetadata getColumnMetadataById(ColumnMetadata[] columnMetadatas, String columnId){
		for (ColumnMetadata cm : columnMetadatas) {
			if (Objects.equal(columnId, cm.getId()))
				return cm;
		}
		return null;
	}

	public static List<ColumnMetadata> getColumnsMetadata(ColumnMetadata[] columnMetadatas, String fieldName){
		List<ColumnMetadata> result = new ArrayList<ColumnMetadata>();
		for (ColumnMetadata cm : columnMetadatas) {
			if (Objects.equal(cm.getFieldName(), fieldName))
				result.add(cm);
		}
		return result;
	}
	
	public static List<ColumnMetadata> getColumnsMetadata(
			List<ColumnMetadata> columnMetadatas, String fieldName) {
		return getColumnsMetadata(columnMetadatas.toArray(new ColumnMetadata[0]), fieldName);
	}

	/**
	 * Uses the first column with this field name and falls back to the field name itself when no
	 * column has it.
	 */
	public static String getSortFieldName(ColumnMetadata[] columnMetadatas, String fieldName) {
		for (ColumnMetadata cm : columnMetadatas) {
			if (Objects.equal(cm.getFieldName(), fieldName))
				return cm.getSortFieldName();
		}
		return fieldName;
	}

	/**
	 * Builds text such as "-amount;name": for each sort entry, the first column whose id equals
	 * the sort field adds its field name, with a minus for DESC. Entries with no matching column
	 * are dropped, and a null or empty state gives an empty string.
	 */
	public static String getSortedFields(List<SortInfoBean> sortState, ColumnMetadata[] columns ) {
		List<String> sortFields = new ArrayList<String>();
		if( sortState != null && sortState.size() > 0) {
			for (SortInfoBean sort : sortState) {
				for (ColumnMetadata cm : columns) {
					if( cm.getId().equals( sort.getSortField() ) ) {
						sortFields.add( (sort.getSortDir().equals( SortDir.DESC )? "-" : "" )+ cm.getFieldName() );
						break;
					}
				}
			}
		}
		return Joiner.on( ';' ).join( sortFields );
	}

	/**
	 * For "-amount;name" this returns amount descending and name ascending, each keyed by the id
	 * of the first column with that field name. Unknown names are skipped, and null or empty input
	 * returns an immutable empty list.
	 */
	public static List<SortInfoBean> getSortState( String sortFields, ColumnMetadata[] columnMetadatas ) {
		if( Strings.isNullOrEmpty( sortFields ) )
			return Collections.emptyList();
		
		List<SortInfoBean> sortInfo = new ArrayList<>();
		for( String fn : sortFields.split( ";" ) ) {
			boolean isDesk = fn.startsWith( "-" );
			List<ColumnMetadata> cms = getColumnsMetadata( columnMetadatas, isDesk ? fn.substring( 1 ) : fn );
			if( cms.size() > 0 ) {
				sortInfo.add( new SortInfoBean( cms.get( 0 ).getId(), isDesk ? SortDir.DESC : SortDir.ASC ) );
			}
		}
		
		return sortInfo;
	}

	/**
	 * Changes are keyed by field name, so the later of two changes with the same name wins, and
	 * every column with that name gets it. The result is true only if some header or visibility
	 * value actually changed.
	 */
	public static boolean applyColumnMetadataChanges( ColumnMetadata[] columnMetadatas,
			ColumnMetadataChange[] columnMetadataChanges ) {
		boolean hasChanges = false;
		
		Map<String, ColumnMetadataChange> changesMap = new HashMap<String, ColumnMetadataChange>();
		for( ColumnMetadataChange change : columnMetadataChanges )
			changesMap.put( change.getFieldName(), change );
		
		for( ColumnMetadata columnMetadata : columnMetadatas )
			if( changesMap.containsKey( columnMetadata.getFieldName() ) ) {
				ColumnMetadataChange change = changesMap.get( columnMetadata.getFieldName() );
				// A null or empty caption leaves the header alone, so a change can toggle
				// visibility without renaming.
				if( !Strings.isNullOrEmpty( change.getCaption() ) && !change.getCaption().equals( columnMetadata.getHeader() ) ) {
					columnMetadata.setHeader( change.getCaption() );
					hasChanges = true;
				}
				
				if( columnMetadata.isInvisible() != change.isHidden() ) {
					columnMetadata.setInvisible( change.isHidden() );
					hasChanges = true;
				}
			}
		
		return hasChanges;
	}

	/**
	 * Key that pairs an override with its original: the field name is lowercased on construction,
	 * so matching ignores case, and the depth keeps same-named columns on different levels apart.
	 */
	private static final class ColumnOverrideIdentity {

		private final String fieldName;

		private final int level;

		ColumnOverrideIdentity( String fieldName, int level ) {
			this.fieldName = fieldName.toLowerCase();
			this.level = level;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
			result = prime * result + level;
			return result;
		}

		@Override
		public boolean equals( Object obj ) {
			if(this == obj) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			ColumnOverrideIdentity other = (ColumnOverrideIdentity) obj;
			if(level != other.level) {
				return false;
			}
			if(fieldName == null) {
				if(other.fieldName != null) {
					return false;
				}
			}
			else if(!fieldName.equals( other.fieldName )) {
				return false;
			}
			return true;
		}
	}

	/** Сопоставляет колонкам их переопределения. Для этого каждая колонка проверяется на предмет, является она
	 * исходной или переопределением. Во втором случае производится поиск соответствующей исходной колонки.
	 * Если такая колонка найдена, то переопределение выполняется корректным образом.
	 * @param columns Исходные колонки, для которых необходимо выполнить переопределения.
	 * @return Список переопределенных колонок. */
	public static List<ColumnMetadata> applyOverrides( List<ColumnMetadata> columns ) {
		// First pass: a column without a map id is an original. A column with one is queued only
		// if an original with the same identity came earlier, so an override listed before its
		// original stays an ordinary column.
		Set<ColumnOverrideIdentity> processedOriginalColumnNames = new HashSet<>();
		ListMultimap<ColumnOverrideIdentity, ColumnMetadata> toOverride = ArrayListMultimap.create();
		for(ColumnMetadata column: columns) {
			final ColumnOverrideIdentity normalizedFieldName = new ColumnOverrideIdentity(column.getFieldName(), column.getDeep());
			if(column.getMapId() == null) {
				processedOriginalColumnNames.add( normalizedFieldName );
			}
			else if(processedOriginalColumnNames.contains( normalizedFieldName )) {
				toOverride.put( normalizedFieldName, column );
			}
		}

		// With nothing to merge, the input list itself is returned, not a copy.
		if(toOverride.isEmpty()) {
			return columns;
		}

		List<ColumnMetadata> overridenColumns = new ArrayList<>( columns.size() );
		Set<ColumnMetadata> overrides = new HashSet<>();
		// Second pass keeps input order: each original is replaced at its own position by its
		// first queued override, and that override is then skipped where it appears itself.
		// Membership in the overrides set uses ColumnMetadata's own equals.
		for(ColumnMetadata column: columns) {
			if(overrides.contains( column )) { // Это переопределение обработано, т.к. для него найдена исходная колонка
				continue;
			}

			final ColumnOverrideIdentity columnIdentity = new ColumnOverrideIdentity(column.getFieldName(), column.getDeep());
			List<ColumnMetadata> columnOverride = toOverride.get( columnIdentity );
			if(columnOverride.isEmpty()) {
				overridenColumns.add( column );
			}
			else { // Если имеются переопределения для колонки,
				ColumnMetadata override = columnOverride.get( 0 ); // то выполняется только первое;
				overrides.add( override ); // остальные попадают в результирующий список колонок непереработанными
				overridenColumns.add( overrideColumn( column, override ) );

				// Guava's get returns a live view, so this removal takes the override out of the
				// queue for this identity.
				columnOverride.remove( 0 );
			}
		}

		return overridenColumns;
	}

	public static List<ColumnMetadata> applyOverrides( ColumnMetadata[] columns ) {
		return applyOverrides( Arrays.asList( columns ) );
	}

	/**
	 * Copies the original's header into the override when the override's header is blank, and its
	 * width when the override's width is null or zero, then returns the override object itself,
	 * changed in place.
	 */
	private static ColumnMetadata overrideColumn( ColumnMetadata column, ColumnMetadata override ) {
		if(Strings.isNullOrEmpty( override.getHeader() )) {
			override.setHeader( column.getHeader() );
		}

		if(override.getWidth() == null || Integer.valueOf( 0 ).equals( override.getWidth() )) {
			override.setWidth( column.getWidth() );
		}

		return override;
	}

	private ColumnMetadataUtils() {}
}
