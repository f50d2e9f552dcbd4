/*
 * A grid column configured from ColumnMetadata. The constructor turns the metadata into header
 * text and icon, CSS classes, visibility, sortability, tooltip and width. The filterable,
 * groupable and markable flags are read from the metadata each time, while sort state, grouping
 * and marked are mutable column state kept here.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import ru.ralvotec.abi.common.gwt.client.resources.FixedColumnResources;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.FilterableColumn;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.HasHeaderIcon;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.InvisibleColumn;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.MarkableColumn;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class StimateColumnConfig extends ColumnConfig<Record, RecordValue>
		implements
			HasHeaderIcon,
			FilterableColumn,
			InvisibleColumn,
			MarkableColumn {
	private final ColumnMetadata metadata;
	private ImageResource headerIcon = null;
	private SortDir sortState = null;
	private boolean inGrouping;
	private boolean marked = false;

	/**
	 * The default value provider reads the cell by the metadata's field name and id.
	 */
	public StimateColumnConfig(ColumnMetadata metadata, RecordSetGridCell cell) {
		this(new RecordValueValueProvider(metadata.getFieldName(),
				metadata.getId()), metadata, cell);
	}

	public StimateColumnConfig(final ValueProvider<Record, RecordValue> valueProvider,
			ColumnMetadata metadata, RecordSetGridCell cell) {
		super(valueProvider);
		this.metadata = metadata;
		// A header icon is resolved only when the metadata names an image; otherwise it stays
		// null.
		if (metadata.getImage() != null) {
			headerIcon = StimateIconsHelper
					.getImageResource(StimateIconsHelper.extractIcon(metadata.getImage()));
		}
		// Fixed columns that are not editable get the fixedColumn class on both header and cells;
		// a fixed editable column gets only its style class.
		setColumnHeaderClassName(GridUtils.getStylesClassName(metadata.getHeaderStyle())
				+ (metadata.isFixed() && !metadata.isEditable() ? " " + FixedColumnResources.INSTANCE.css().fixedColumn()
						: ""));
		setCellClassName(GridUtils.getStylesClassName(metadata.getValueStyle())
				+ (metadata.isFixed() && !metadata.isEditable() ? " " + FixedColumnResources.INSTANCE.css().fixedColumn()
						: ""));
		// Reference columns show a pointer cursor over their text.
		setColumnTextClassName(metadata.isReference() ? AbiCommonResources.CSS.cursorPointer() : "");
		// The header falls back to the field name when no header is given.
		String header = metadata.getHeader() == null
				? metadata.getFieldName()
				: metadata.getHeader();
		setHeader(header);

		// Fixed, invisible or hidden-in-grid columns cannot be toggled by the user. A fixed column
		// that is not hidden is shown but cannot be hidden.
		setHideable(!metadata.isFixed() && !metadata.isInvisible()
				&& !metadata.isHiddenInGrid());
		setHidden(
				metadata.isHidden() || metadata.isInvisible() || metadata.isHiddenInGrid());
		setSortable(metadata.isSortable());
		// The tooltip is HTML-escaped and set only when it is non-empty.
		if (!Strings.isNullOrEmpty(metadata.getToolTip())) {
			setToolTip(new SafeHtmlBuilder().appendEscaped(metadata.getToolTip())
					.toSafeHtml());
		}
		setCell(cell);
		modifyWidth();
	}

	public ColumnMetadata getMetadata() {
		return metadata;
	}

	public String getFieldName() {
		return metadata.getFieldName();
	}

	public ImageResource getHeaderIcon() {
		return headerIcon;
	}

	public void setHeaderIcon(ImageResource headerIcon) {
		this.headerIcon = headerIcon;
	}

	public boolean isFilterable() {
		return metadata.isFilterable();
	}

	/**
	 * Unlike setHidden, this leaves out isHidden, so a column that is only hidden does not count
	 * as invisible.
	 */
	@Override
	public boolean isInvisible() {
		return metadata.isHiddenInGrid() || metadata.isInvisible();
	}

	public SortDir getSortState() {
		return sortState;
	}

	public void setSortState(SortDir sortState) {
		this.sortState = sortState;
	}

	public boolean isGroupable() {
		return metadata.isCanGroup();
	}

	public boolean isGrouping() {
		return inGrouping;
	}

	public void setInGrouping(boolean inGrouping) {
		this.inGrouping = inGrouping;
	}

	public boolean isMarkable() {
		return metadata.isMarkable();
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/**
	 * Metadata width is raised to at least 20; without it, the current width is kept. Each flag
	 * among filterable, groupable and markable adds 8. Example: width 10, filterable and markable
	 * gives 20 + 8 + 8 = 36.
	 */
	private void modifyWidth() {
		int width = metadata.getWidth() != null
				? Math.max(metadata.getWidth(), 20)
				: getWidth();
		if (metadata.isFilterable()) {
			width += 8;
		}
		if (metadata.isCanGroup()) {
			width += 8;
		}
		if (metadata.isMarkable()) {
			width += 8;
		}
		setWidth(width);
	}

}
