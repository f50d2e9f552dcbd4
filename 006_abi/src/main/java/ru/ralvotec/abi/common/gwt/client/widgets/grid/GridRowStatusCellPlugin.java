/*
 * Adds a fixed 20-pixel leading column whose cells show a status marker for each row: selected for
 * the active row, and editing while a grid editor works on it. The active row is kept as a store
 * key. On each selection change the old row's marker is cleared through its cell and the newly
 * selected row's marker is set, and rendering works out the selected state from the same key. When
 * a GridEditing is given, starting, cancelling and completing an edit toggle the editing class on
 * that row's status cell.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.grid.editing.GridEditing;

import ru.ralvotec.abi.common.gwt.client.resources.RowStatusCellResources;

/**
 * Плагин добавляет в начало таблицы ячейку для отображения статуса записи
 * <b>При создании с помощью конструктора без параметров нужно обязательно вызвать setGridEditing</b>
 * Для принудительного обновления используется forceRefresh
 * */
public class GridRowStatusCellPlugin<M> extends FixedColumnConfigGridPlugin<M, M> {

	
	/** Вспомогательная переменная для формирования поля*/
	private static final String columnPath = "row_status_plugin_cell";
	
	/** Поле для хранения ключа активной строки*/
	private String lastActiveRowKey = null;
	
	/** Статические ресурсы*/
	protected RowStatusCellResources resources = RowStatusCellResources.INSTANCE;
	protected RowStatusCellResources.RowStatusCellStyle style = resources.css();
	
	/**
	 * May be null; editing handlers are then bound only through setGridEditing.
	 */
	private GridEditing<M> gridEditing;
	
	public GridRowStatusCellPlugin() {
		this(null);
	}
	public GridRowStatusCellPlugin(GridEditing<M> gridEditing){
		// The identity provider hands each whole row model to the cell; the path only names the
		// column.
		super(new IdentityValueProvider<M>(columnPath));
		this.gridEditing = gridEditing;
		
		setWidth(20);
		
		setHeader(SafeHtmlUtils.EMPTY_SAFE_HTML);
		
		setCellClassName(style.cell());
		
		setCell(new AbstractCell<M>(){
			@Override public void render(Cell.Context context, M value, SafeHtmlBuilder sb) {
				// Catches rendering that happens before initPlugin has set grid.
				assert grid != null : "Grid null, must call initPlugin";
				GridRowStatusCellPlugin.this.render(context, value, sb);
			}
		});

	}
	
	@Override
	protected void bind() {
		super.bind();
		bindGridEditing();
		
		grid.getSelectionModel().addSelectionChangedHandler(e->{
			refresh();
		});
		
		// After a clear the stored key points at no row, so it is dropped.
		grid.getStore().addStoreClearHandler(e->{ lastActiveRowKey = null; });
	}
	
	private void refresh(){
		// Clears the marker of the earlier active row if it is still in the store and its cell is
		// rendered, then records and marks the row selected now; with no selection the old marker
		// is cleared but the key is kept.
		M model = grid.getStore().findModelWithKey(lastActiveRowKey);
		if(model != null){
			Element lastCell = grid.getView().getCell(grid.getStore().indexOf(model), columnIndex);
			if(lastCell != null){
				onSelect(lastCell.cast(), false);
			}
		}
		
		M selectedItem = grid.getSelectionModel().getSelectedItem();
		
		if(selectedItem == null){ return; }
		
		lastActiveRowKey = grid.getStore().getKeyProvider().getKey(selectedItem);
		
		Element cell = grid.getView().getCell(grid.getStore().indexOf(grid.getStore().findModelWithKey(lastActiveRowKey)), columnIndex);
		if(cell != null){
			
			onSelect(cell.cast() ,true);
		}
	}
	
	public void forceRefresh(){
		refresh();
	}
	
	private void bindGridEditing(){
		if(gridEditing != null){
			handlerRegistration.add(gridEditing.addStartEditHandler(event->{
				// Uses the edited cell's row to reach the status cell in this plugin's column.
				XElement cell = (XElement)grid.getView().getCell(event.getEditCell().getRow(), columnIndex).cast();
				onEdit(cell,true);
			}));
			handlerRegistration.add(gridEditing.addCancelEditHandler(event->{
				// A cancel event may carry no edit cell, and then nothing changes.
				if(event.getEditCell() != null){
					XElement cell = (XElement)grid.getView().getCell(event.getEditCell().getRow(), columnIndex).cast();
					onEdit(cell, false);
				}
			}));
			handlerRegistration.add(gridEditing.addCompleteEditHandler(e->{
				XElement cell = (XElement)grid.getView().getCell(e.getEditCell().getRow(), columnIndex).cast();
				onEdit(cell, false);
			}));
			
		}
	}

	protected void render(Cell.Context context, M value, SafeHtmlBuilder sb){
		// Works out the selected state at render time from the active key's current store index,
		// so re-rendered rows keep their marker.
		boolean selected = (context.getIndex() == grid.getStore().indexOf(grid.getStore().findModelWithKey(lastActiveRowKey)));
		sb.appendHtmlConstant("<div class='"+style.statusCell() +(selected ? (" "+style.statusSelected()) : "")+"'>&nbsp;</div>");
	}
	
	/** Вызывается по событию редактирования строки*/
	public void onEdit(XElement cell, boolean editing) {
		// Expects the status div written by render inside the cell and changes the first match.
		NodeList<Element> nodes = cell.select("."+style.statusCell());
		if (editing ) {
			nodes.getItem(0).addClassName(style.statusEdit());
		} else {

			nodes.getItem(0).removeClassName(style.statusEdit());
		}
	}
	
	/** Вызывается по событию выделения строки*/
	public void onSelect(XElement cell, boolean select){
		NodeList<Element> nodes = cell.select("."+style.statusCell());
		if(select){
			nodes.getItem(0).addClassName(style.statusSelected());
		}else{
			nodes.getItem(0).removeClassName(style.statusSelected());
		}
	}
	
	/** При отложенной инициализации плагина, GridEditing можно задать методом*/
	public void setGridEditing(GridEditing<M> gridEditing){
		this.gridEditing = gridEditing;
		// Binds the editor's start, cancel and complete handlers at once, for an editor created
		// after the plugin.
		bindGridEditing();		
	}
}
