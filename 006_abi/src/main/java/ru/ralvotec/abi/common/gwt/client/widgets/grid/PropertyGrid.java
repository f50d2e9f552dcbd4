/*
 * Shows a two-column name/value grid over a store of properties and lets the user edit values
 * inline. The constructor finds both columns by their paths. It installs cells that pass rendering
 * and browser events to a per-property cell when one is registered, and it styles the name column.
 * Editing starts on one click or on Enter for the selected row. Each time, setupValueEditor swaps
 * the value column's single editor to match that property's edit style or its registered custom
 * editor. The per-property cell maps are pruned when the store is cleared or an item is removed.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.data.shared.Converter;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.data.shared.event.TreeStoreRemoveEvent;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.DateTimePropertyEditor;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiComboBoxCell;

/** Грид для отображения и редактирования свойств.
 * */

public class PropertyGrid<T extends Property> extends AbiGrid<T>  {
	
	/**
	 * The constructor looks up both columns by these paths, so a custom column model or builder
	 * must use them or construction fails.
	 */
	public static final String NAME_COLUMN_PATH = "name";
	public static final String VALUE_COLUMN_PATH = "value";
	
    /**
     * Renders the value of a row keyed "Status" as an image whose source is the cell value.
     */
    public static interface Template extends SafeHtmlTemplates {
        @SafeHtmlTemplates.Template("<img src=\"{0}\"/>")
        public SafeHtml img(String path);
    }

	/**
	 * Created through GWT.create in the constructor. Its nameColumnColor class is applied to every
	 * cell of the name column.
	 */
	public static interface PropertyGridAppearance {
		public static interface PropertyGridStyles extends CssResource {
			String nameColumnColor();
			String disabledCell();
			
		}
		PropertyGridStyles styles();
	}


    /**
     * Used for text and combo box editors. Model values are shown via toString and null stays
     * null. The edited text is stored back as a String, so an Integer 5 is edited as "5", and
     * typing 7 stores the String "7".
     */
    public static class TextValueConverter implements Converter<Object, String> {

		@Override
        public String convertModelValue(Object object) {
            if (object == null) {
                return null;
            }
            return  object.toString(); 
        }

		@Override
        public Object convertFieldValue(String text) {
			return text;
        }
	}

	/**
	 * A model value that is not a Date shows as an empty date field. The chosen Date is stored
	 * back unchanged.
	 */
	public static class DateValueConverter implements Converter<Object, Date> {
		@Override
        public Date convertModelValue(Object value) {
            if (value instanceof Date) {
                return (Date) value;
            }
            return null;
	    }
		@Override
        public Object convertFieldValue(Date date) {
            return date;
        }
	 }




	/**
	 * Setting a name always throws. Editing never reaches this column anyway, because startEditing
	 * skips the name column.
	 */
	protected static class PropertyNameProvider<T extends Property> implements ValueProvider<T, String> {

		@Override
        public String getPath() {
            return NAME_COLUMN_PATH;
        }

		@Override
        public String getValue(T prop) {
            return prop.getName();
        }

		@Override
        public void setValue(T prop, String value) {
            throw new UnsupportedOperationException("Название свойства не редактируется"); 
        }
	}

	/**
	 * Reads and writes the property's value directly, so a completed edit changes the Property
	 * object itself.
	 */
	protected static class PropertyValueProvider<T extends Property> implements ValueProvider<T, Object> {

		@Override
        public String getPath() {
            return VALUE_COLUMN_PATH;
        }

		@Override
        public Object getValue(T prop) {
            return prop.getValue();
        }

		@Override
        public void setValue(T prop, Object value) {
            prop.setValue(value);
        }
	}

	/**
	 * Inner class because it reads the grid's store and nameCells. The row index in the context
	 * selects the property, and its registered cell, if any, does the work.
	 */
	public class PropertyNameCell extends AbstractCell<String> {

	    public PropertyNameCell() {
		    super(); 
	    }

	    @Override
	    public void onBrowserEvent(com.google.gwt.cell.client.Cell.Context context, Element parent, String value, NativeEvent event, ValueUpdater<String> valueUpdater) {
	    	final T prop = getStore().get(context.getIndex());
	    	final Cell<String> delegate = nameCells.get(prop);
	    	if (delegate != null) 
	    		delegate.onBrowserEvent(context, parent, value, event, valueUpdater);
	    	else
	    		super.onBrowserEvent(context, parent, value, event, valueUpdater);
	    }

	    @Override
	    public Set<String> getConsumedEvents() {
	    	// The result is the union of events consumed by all registered name cells at the time
	    	// of the call. With none registered it is empty.
	    	final Set<String> result = new HashSet<>();
	    	for (Map.Entry<T, Cell<String>> entry : nameCells.entrySet()) {
	    		final Set<String> delegateEvents = entry.getValue().getConsumedEvents();
	    		if (delegateEvents != null)
	    			result.addAll(delegateEvents);
	    	}
	    	return result;
	    }

		@Override
		public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
	    	final T prop = getStore().get(context.getIndex());
	    	final Cell<String> delegate = nameCells.get(prop);
	    	if (delegate != null) 
	    		delegate.render(context, value, sb);
	    	else if (value != null)
	    		sb.appendEscaped(value);
		}
	}

	/**
	 * The same scheme as PropertyNameCell, using valueCells. Without a delegate it formats Date
	 * values as dd.MM.yyyy and turns a "Status" row into an image.
	 */
	public class PropertyValueCell extends AbstractCell<Object> {
		private final DateTimeFormat dateFormat = DateTimeFormat.getFormat("dd.MM.yyyy");
	
	    public PropertyValueCell() {
	      super(); 
	    }

	    @Override
	    public void onBrowserEvent(com.google.gwt.cell.client.Cell.Context context, Element parent, Object value, NativeEvent event, ValueUpdater<Object> valueUpdater) {
	    	final T prop = getStore().get(context.getIndex());
	    	@SuppressWarnings("unchecked")
	    	final Cell<Object> delegate = (Cell<Object>) valueCells.get(prop);
	    	if (delegate != null) 
	    		delegate.onBrowserEvent(context, parent, value, event, valueUpdater);
	    	else
	    		super.onBrowserEvent(context, parent, value, event, valueUpdater);
	    }

	    @Override
	    public Set<String> getConsumedEvents() {
	    	final Set<String> result = new HashSet<>();
	    	for (Map.Entry<T, Cell<?>> entry : valueCells.entrySet()) {
	    		final Set<String> delegateEvents = entry.getValue().getConsumedEvents();
	    		if (delegateEvents != null)
	    			result.addAll(delegateEvents);
	    	}
	    	return result;
	    }

		@Override
		public void render(Cell.Context context, Object value, SafeHtmlBuilder sb) {
	    	final T prop = getStore().get(context.getIndex());
	    	@SuppressWarnings("unchecked")
            final Cell<Object> delegate = (Cell<Object>) valueCells.get(prop);
	    	if (delegate != null) 
	    		delegate.render(context, value, sb);
	    	else if (value instanceof Date)
	    		sb.appendEscaped(dateFormat.format((Date) value));	    	
	    	else if ("Status".equals(context.getKey())) {
	    		String src = (String)value;
	    		if (!Strings.isNullOrEmpty(src)) {
	    			// A leading slash is dropped, so "/img/a.png" becomes "img/a.png" before it
	    			// goes into the template.
	    			if (src.startsWith("/"))
	    				src = src.substring(1);
	    	        Template template = GWT.create(Template.class);
                    sb.append(template.img(src));
	    		}
	    	} else if (value != null)
	    		sb.appendEscaped(value.toString());
		}
	}
	


	/**
	 * Builds a model with exactly two columns, name first and value second. Neither can be sorted
	 * and neither has a menu.
	 */
	public static class PropertyGridColumnModelBuilder<T extends Property> implements ColumnModelBuilder<T> {
		protected String nameHeader;
		protected String valueHeader;
		protected Integer nameColumnWidth;
		protected Integer valueColumnWidth;
		
		public PropertyGridColumnModelBuilder(String nameHeader, String valueHeader, Integer nameColumnWidth, Integer valueColumnWidth) {
			this.nameHeader = nameHeader;
			this.valueHeader = valueHeader;
			this.nameColumnWidth = nameColumnWidth;
			this.valueColumnWidth = valueColumnWidth;
		}

		public ColumnModel<T> build() {
			final ColumnConfig<T, String> nameColumn = new ColumnConfig<T, String>(new PropertyNameProvider<T>());
			nameColumn.setHeader(nameHeader == null ? "" : nameHeader);
			nameColumn.setMenuDisabled(true);
			nameColumn.setSortable(false);
			// A width is applied only when it is positive, so null or 0 keeps the column's default
			// width. For example, (null, null, 0, 200) gives two empty headers, a default-width
			// name column and a value column 200 wide.
			if (nameColumnWidth != null && nameColumnWidth > 0)
				nameColumn.setWidth(nameColumnWidth);

			final ColumnConfig<T, Object> valueColumn = new ColumnConfig<T, Object>(new PropertyValueProvider<T>());
			valueColumn.setHeader(valueHeader == null ? "" : valueHeader);
			valueColumn.setMenuDisabled(true);
			valueColumn.setSortable(false);
			if (valueColumnWidth != null && valueColumnWidth > 0)
				valueColumn.setWidth(valueColumnWidth);

			final List<ColumnConfig<T, ?>> columns = new ArrayList<>();
			columns.add(nameColumn);
			columns.add(valueColumn);
			
			return new ColumnModel<T>(columns);
		}
	}
	
	/**
	 * The default headers are non-empty, so the header row is shown.
	 */
	private static <T extends Property> ColumnModel<T> createColumnModel() {
		return createColumnModel("Параметр", "Значение");
	}
	private static <T extends Property> ColumnModel<T> createColumnModel(String nameHeader, String valueHeader) {
		return createColumnModel(nameHeader, valueHeader, null, null);
	}

	private static <T extends Property> ColumnModel<T> createColumnModel(String nameHeader, String valueHeader, Integer nameColumnWidth, Integer valueColumnWidth) {
		final PropertyGridColumnModelBuilder<T> builder = new PropertyGridColumnModelBuilder<>(nameHeader, valueHeader, nameColumnWidth, valueColumnWidth);
		return builder.build();
	}
	
	/**
	 * Format used by the date editor that setupValueEditor creates.
	 */
	protected final DateTimeFormat dateFormat = DateTimeFormat.getFormat("dd.MM.yyyy");

	protected final ColumnConfig<T, String> nameColumn;
	/**
	 * Position of the name column in the column model. The view config and the editing code
	 * compare a column index against it.
	 */
	protected final int nameColumnIndex;
	protected final ColumnConfig<T, Object> valueColumn;
	protected final int valueColumnIndex;
	/**
	 * The converter and editor maps are created lazily by the ensure methods. They are keyed by
	 * property through its equals and hashCode, like the cell maps.
	 */
	private Map<T, Converter<?, ?>> customConverters;
	private Map<T, Field<?>> customEditors;
	/**
	 * Per-property cells that replace the default rendering in the name and value columns. Entries
	 * are dropped in onClear and onRemove.
	 */
	protected final Map<T, Cell<String>> nameCells = new HashMap<>();
	protected final Map<T, Cell<?>> valueCells = new HashMap<>();
	
	private final PropertyGridAppearance appearance;

	/**
	 * All the convenience constructors build a column model and pass it to the column-model
	 * constructor.
	 */
	public PropertyGrid(PropertyStore<T> store) {
		this(store, createColumnModel());
	}

	public PropertyGrid(PropertyStore<T> store, String nameHeader, String valueHeader) {
		this(store, createColumnModel(nameHeader, valueHeader));
	}

	public PropertyGrid(PropertyStore<T> store, String nameHeader, String valueHeader, Integer nameColumnWidth, Integer valueColumnWidth) {
		this(store, createColumnModel(nameHeader, valueHeader, nameColumnWidth, valueColumnWidth));
	}
	
	public PropertyGrid(PropertyStore<T> store, ColumnModelBuilder<T> columnModelBuilder) {
		this(store, columnModelBuilder.build());
	}

	public PropertyGrid(PropertyStore<T> store, ColumnModel<T> columnModel) {
		super(store, columnModel);
		// The casts are unchecked, so a missing column shows up as null in the checks below, not
		// as a cast error.
		valueColumn = (ColumnConfig<T, Object>)columnModel.findColumnConfig(VALUE_COLUMN_PATH);
		nameColumn = (ColumnConfig<T, String>)columnModel.findColumnConfig(NAME_COLUMN_PATH);
	    Preconditions.checkNotNull(valueColumn, "Column with path =\"" + VALUE_COLUMN_PATH + "\" must be in columnModel");
	    Preconditions.checkNotNull(nameColumn, "Column with path =\"" + NAME_COLUMN_PATH + "\" must be in columnModel");
	    
		valueColumnIndex  = columnModel.indexOf(valueColumn);
		valueColumn.setCell(getPropertyValueCell());
		nameColumnIndex = columnModel.indexOf(nameColumn);
		nameColumn.setCell(getPropertyNameCell());

		// Headers are hidden when both header texts are empty.
		setHideHeaders(hasNameAndValueHeaders()); // Показываем заголовки только если задано хотя бы одно из полей
	    setTreeColumn(nameColumn);
	    setTreeIconsVisible(false);
	    view.setColumnLines(true);
		view.setAutoFill(true);
		view.setForceFit(true);
		view.setSortingEnabled(false);
		setColumnReordering(false);
		appearance = GWT.create(PropertyGridAppearance.class);
        // Replaces whatever view config the grid view had. Only cells in nameColumnIndex get a
        // style, and rows get none.
        getView().setViewConfig(new GridViewConfig<T>() {

			@Override
			public String getColStyle(T model, ValueProvider<? super T, ?> valueProvider, int rowIndex, int colIndex) {
				if (colIndex == nameColumnIndex)
				    return appearance.styles().nameColumnColor();
				else
					return null;
			}

			@Override
			public String getRowStyle(T model, int rowIndex) {
				return null;
			}
        });

	    // поведение редактирования
		editing = new AbiGridInlineEditing<T>(this) {
			@Override
           	protected void onEnter(NativeEvent evt) {
		       super.onEnter(evt);
	        }
			// Any edit in progress is cancelled first. A click on the name column, or on a row
			// whose property is read-only, then starts nothing. Otherwise the value editor is
			// reconfigured for this row's property before the base editing starts.
			@Override
            public void startEditing(GridCell cell) {
				if (readOnly) // Грид только для чтения - не редактируем
					return;
				if (this.isEditing()) {
					this.cancelEditing();
					activeCell = null;
				}
				if (cell != null && cell.getCol() != nameColumnIndex) {
					final T prop = getEditableGrid().getStore().get(cell.getRow());
					if (prop.isReadOnly())
						return;
					setupValueEditor(this, prop);
					super.startEditing(cell);
				}
				else
					return;
            }
			// Focus is moved back to the edited row before the edit ends, both here and in
			// cancelEditing.
			@Override
            public void completeEditing() {
				if (activeCell != null) {
				    getView().focusRow(activeCell.getRow());
				}
			    super.completeEditing();
            }
			@Override
            public void cancelEditing() {
				if (activeCell != null) {
				    getView().focusRow(activeCell.getRow());
				}
			    super.cancelEditing();
            }
		};
		editing.setClicksToEdit(ClicksToEdit.ONE);
		// An edit in progress is cancelled whenever the grid is resized.
		addResizeHandler(new ResizeHandler() {
		       @Override
		       public void onResize(ResizeEvent event) {
		    	    if (editing.isEditing())
					       editing.cancelEditing();
		       }
	     });
	    // Обрабатываем переходы по строкам с редактированием
		new KeyNav(PropertyGrid.this) {
			// Plain Enter outside an input element starts editing the selected row's value cell
			// when nothing is being edited. For example, with the item at store index 3 selected,
			// it edits cell (3, valueColumnIndex). Enter with a modifier key, inside an input, or
			// during an edit gets the default handling.
			@Override
			public void onEnter(NativeEvent evt) {
				if (evt.getCtrlKey() || evt.getAltKey() || evt.getShiftKey() || evt.getMetaKey()) {
					super.onEnter(evt);
				}
				else {
		    		final XElement xe = evt.getEventTarget().cast();
		    		if (xe == null || !xe.getNodeName().equalsIgnoreCase("input")) {
						if (!editing.isEditing()) {
							final T selectedItem = getSelectionModel().getSelectedItem();
							if (selectedItem != null) {
								final GridCell activeCell = new GridCell(getStore().indexOf(selectedItem), valueColumnIndex);
			 				    editing.startEditing(activeCell);
							}
						}
						else
							super.onEnter(evt);
					}
		    		else
						super.onEnter(evt);
				}
			}
		};
		new GridColumnResizerPlugin(this);
	}

    /**
     * Factory hooks called from the constructor. An override runs before the subclass's own fields
     * are initialized.
     */
    protected PropertyNameCell getPropertyNameCell() {
    	return new PropertyNameCell();
    }

    protected PropertyValueCell getPropertyValueCell() {
    	return new PropertyValueCell();
    }
    
    protected Map<T, Converter<?, ?>> ensureCustomConverters() {
    	if (customConverters == null)
    		customConverters = new HashMap<>();
    	return customConverters;
    }

    protected Map<T, Field<?>> ensureCustomEditors() {
    	if (customEditors == null)
    		customEditors = new HashMap<>();
    	return customEditors;
    }

    /**
     * Unchecked: the caller picks the converter's type parameters. It returns null when the
     * property has no converter.
     */
    @SuppressWarnings("unchecked")
    protected <N,O> Converter<N,O> getCustomConverter(T prop) {
		return (Converter<N, O>) (ensureCustomConverters().get(prop));
    }

    @SuppressWarnings("unchecked")
    protected <N,O> void setupValueEditor(final GridInlineEditing<T> editing, final T prop) {
		if (prop.isReadOnly()) {
			editing.removeEditor(valueColumn);
		}
		else {
			if (prop.getEditStyle() == Property.EditStyle.Date) {
				// A new date field per edit allows a blank value and starts cleared before the
				// editing loads the converted value.
				final DateField dateField = new DateField(new DateTimePropertyEditor(dateFormat));
				dateField.setAllowBlank(true);
				dateField.clear();
				editing.addEditor(valueColumn, new DateValueConverter(), dateField);
			} else if (prop.getEditStyle() == Property.EditStyle.ComboBox) {
				final ListStore<String> store = new ListStore<String>(
						new StringKeyProvider<String>());
				final AbiComboBoxCell<String> cell = new AbiComboBoxCell<String>(
						store, new StringLabelProvider<String>());
				final ComboBox<String> comboBox = new ComboBox<String>(cell);
				// The options are the toString forms of the property's non-null values.
				// TriggerAction.ALL makes the trigger show every option, not only those matching
				// the typed text.
				if (prop.getValues() != null) 
					for (Object value : prop.getValues()) {
						if (value != null)
							store.add(value.toString());
					}
				comboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
				editing.addEditor(valueColumn, new TextValueConverter(), comboBox);
			} else if (prop.getEditStyle() == Property.EditStyle.Text) {
					editing.addEditor(valueColumn, new TextValueConverter(), new TextField());
			} else if (prop.getEditStyle() == Property.EditStyle.Custom) {
				// A Custom property with no editor registered gets no editor on the column.
				final Field<O> editor = getCustomEditor(prop);
				if (editor != null) {
					// When a property has no converter, the editor is added without one. An
					// earlier converter registered for the same property stays in place even after
					// the editor-only overload is used.
					final Converter<Object, O> converter = getCustomConverter(prop);
					if (converter != null) {
						editing.addEditor(valueColumn, converter, editor);
					}
					else 
						editing.addEditor(valueColumn, (Field<Object>) editor);
				}
				else
					editing.removeEditor(valueColumn);
			} else {
				editing.removeEditor(valueColumn);
			}
		}
    }

	@Override
	public GridInlineEditing<T> getGridEditing() {
		return editing;
	}

	@SuppressWarnings("unchecked")
	public <O> Field<O> getCustomEditor(T prop) {
		return (Field<O>)ensureCustomEditors().get(prop);
	}
	
	/**
	 * Registers both a converter and an editor for one property. setupValueEditor uses them only
	 * when the property's edit style is Custom.
	 */
	public <N,O> void setCustomEditor(T prop, Converter<N,O> converter, Field<O> editor){
		Preconditions.checkNotNull(prop);
		Preconditions.checkNotNull(converter);
		Preconditions.checkNotNull(editor);
		ensureCustomConverters().put(prop, converter);
		ensureCustomEditors().put(prop, editor);
	}

	/**
	 * Stores only the editor and leaves the converter map untouched.
	 */
	public <O> void setCustomEditor(T prop, Field<O> editor){
		Preconditions.checkNotNull(prop);
		Preconditions.checkNotNull(editor);
		ensureCustomEditors().put(prop, editor);
	}

	public void setNameCell(T prop, Cell<String> cell) {
		Preconditions.checkNotNull(prop);
		Preconditions.checkNotNull(cell);
		nameCells.put(prop, cell);
	}

	/**
	 * Returns null when the property has no name cell of its own.
	 */
	public Cell<String> getNameCell(T prop) {
		Preconditions.checkNotNull(prop);
		return nameCells.get(prop);
	}

	/**
	 * Stored under the property and looked up by row in PropertyValueCell. A later call for the
	 * same property replaces the cell.
	 */
	public void setValueCell(T prop, Cell<?> cell) {
		Preconditions.checkNotNull(prop);
		Preconditions.checkNotNull(cell);
		valueCells.put(prop, cell);
	}

	@Override
	protected void onClear(StoreClearEvent<T> event) {
	    super.onClear(event);
		nameCells.clear();
		valueCells.clear();
	}

	@Override
	protected void onRemove(TreeStoreRemoveEvent<T> event) {
		super.onRemove(event);
		nameCells.remove(event.getItem());
		valueCells.remove(event.getItem());
	}
	
	public void setNameColumnWidth(int width) {
		nameColumn.setWidth(width);
	}
	
	/**
	 * True only when both header texts are null or empty, and the constructor hides the headers in
	 * that case.
	 */
	private boolean hasNameAndValueHeaders() {
		return (Strings.isNullOrEmpty(valueColumn.getHeader().asString()) && Strings.isNullOrEmpty(nameColumn.getHeader().asString()));
	}

}
