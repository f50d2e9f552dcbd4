/*
 * Edits a List<T> as a trigger field whose drop-down is a checkbox list with an optional filter
 * text box on top. The inner property editor turns the list into text by joining labels with a
 * delimiter, and turns text back into a list by matching labels against the cell's store.
 * Selection changes in the list view reach onSelect, which writes the rendered text into the input
 * and fires a CellSelectionEvent. expand attaches the drop-down container to RootPanel, saves
 * lastContext and lastParent, starts an event preview and sizes the container with restrict.
 * collapse undoes each of these steps, and the key and preview handlers rely on the saved context
 * when they call it.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.cell.core.client.form.FieldCell;
import com.sencha.gxt.cell.core.client.form.TriggerFieldCell;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.GXTLogConfiguration;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.BaseEventPreview;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.core.client.util.TextMetrics;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.cell.HandlerManagerContext;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CellSelectionEvent;
import com.sencha.gxt.widget.core.client.event.CollapseEvent;
import com.sencha.gxt.widget.core.client.event.ExpandEvent;
import com.sencha.gxt.widget.core.client.form.PropertyEditor;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class MultiSelectComboBoxCell<T> extends TriggerFieldCell<List<T>> implements HasSelectionHandlers<List<T>>
{
	/**
	 * Store whose items parse matches against. It is set only through bindStore.
	 */
	protected ListStore<T> store;

	/**
	 * Created lazily by the first expand. When it fires, it switches select-on-over back on. The
	 * key handlers only call delay while expanded, so it already exists by then.
	 */
	protected DelayedTask navKeyTask;

	
	
	/**
	 * Converts between the List<T> value and the text shown in the input. It uses the same label
	 * provider as the cell.
	 */
	private class MSComboPropertyEditor extends PropertyEditor<List<T>> {

		private final LabelProvider<? super T> labelProvider;

		/**
		 * Used to join labels when rendering and to split text in getByValue, so both directions
		 * stay symmetric.
		 */
		private String delimeter = ", ";
		
		MSComboPropertyEditor(LabelProvider<? super T> labelProvider) {
			this.labelProvider = labelProvider;
		}

		
		
		public String getDelimeter() {
			return delimeter;
		}



		@Override
		public List<T> parse(CharSequence text) throws ParseException {
			// A null text is treated as an empty string. Matching is done against the outer cell's
			// store, not against the list view.
			return getByValue(text == null ? "" : text.toString());
		}



		@Override
		public String render(List<T> object)  {
			if (object == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<object.size(); i++) {
				sb.append( labelProvider.getLabel(object.get(i)) );
				if( i+1 < object.size() )
					sb.append( getDelimeter() );
				
	        }
			return sb.toString();
		}



		public void setDelimeter(String delimeter) {
			this.delimeter = delimeter;
		}
	}


	/**
	 * The delay before selecting on mouse-over is re-enabled after key navigation.
	 */
	protected int navKeyDelay = 200;

	/**
	 * Supplies the text used for rendering, filtering, parsing and width measurement.
	 */
	private final LabelProvider<? super T> labelProvider;
	/**
	 * True between expand and collapse. Both methods check it, so repeated calls do nothing.
	 */
	private boolean expanded;
	private VerticalLayoutContainer listContainer;
	private CheckBoxListView<T> listView;
	private StoreFilterField<CheckBoxListView.Wrapper<T>> filterField;
	private boolean showFilterField = true;
	/**
	 * Last list reported by the list view's selection event.
	 */
	private List<T> selectedItems;
	/**
	 * Grows in restrict up to the widest measured label, and never shrinks back.
	 */
	private int minListWidth = 70;
	/**
	 * Upper bound on each label's measured width in restrict.
	 */
	private int maxListWidth = 500;
	/**
	 * Height cap that restrict combines with the window height.
	 */
	private int maxHeight = 300;
	/**
	 * Added in expand and removed in collapse, so it only watches events while the list is open.
	 */
	private BaseEventPreview eventPreview;
	/**
	 * Groups the list view handler registrations so that a repeated initView drops the old handler
	 * first.
	 */
	private GroupingHandlerRegistration storeRegistration;
	/**
	 * Set only on IE when the preview consumes Enter. The next onEnterKeyDown then returns once
	 * without acting.
	 */
	private boolean ignoreNextEnter;

	private static Logger logger = Logger.getLogger(ComboBoxCell.class.getName());

	
	
	public MultiSelectComboBoxCell(ListStore<T> store, final LabelProvider<? super T> labelProvider) {
		this(
			store,
			labelProvider, 
			(TriggerFieldAppearance) GWT.create(TriggerFieldAppearance.class), 
			true
		);
	}
	
	public MultiSelectComboBoxCell(ListStore<T> store, final LabelProvider<? super T> labelProvider, boolean showFilterField) {
		this(
			store,
			labelProvider, 
			(TriggerFieldAppearance) GWT.create(TriggerFieldAppearance.class), 
			showFilterField
		);
	}

	/**
	 * The order matters: init adds listView and filterField to the container, so both must exist
	 * before it runs.
	 */
	public MultiSelectComboBoxCell(
		ListStore<T> store,
		final LabelProvider<? super T> labelProvider,
		
		TriggerFieldAppearance appearance,
		boolean showFilterField
	) {
		super(appearance);
		this.labelProvider = labelProvider;
		// The flag is set before init so that init adds the filter field created below.
		this.showFilterField = showFilterField;	
		setPropertyEditor( new MSComboPropertyEditor(labelProvider) );
		
		// The list view keeps its own store of wrapped items. The filter field binds to that
		// store, not to the cell's store.
		initView(new CheckBoxListView<T>(store, labelProvider));
		
		if (showFilterField) {
			initFilterField();
		}
		init(store);
	}

	private String getRenderedValue(List<T> item) {
		return getPropertyEditor().render(item);
	}

	private void initFilterField() {
		filterField = new StoreFilterField<CheckBoxListView.Wrapper<T>>() {
			@Override
			protected boolean doSelect(Store<CheckBoxListView.Wrapper<T>> store, CheckBoxListView.Wrapper<T> parent, CheckBoxListView.Wrapper<T> item,  String filter) {
				// Matching is a case-insensitive substring test, so filter "ab" keeps a row
				// labelled "CaBle". An empty filter keeps every row.
				String name = labelProvider.getLabel(item.getObject());
				name = name.toLowerCase();
				if (name.indexOf(filter.toLowerCase()) != -1) {
					return true;
				}

				return false;
			}

			@Override
			public void clear() {
				setValue(null);
				setText("");
				// onFilter would also focus this field, taking focus from the cell's input while the
				// drop-down collapses, so the ticked value was lost.
				applyFilters(listView.getStore());
			}

			@Override
			protected void onFilter() {
				super.onFilter();
			}

		};
		// Binding to the list view's store makes filtering hide rows in the drop-down only.
		filterField.bind(listView.getStore());
	}

	protected void bindStore(ListStore<T> store) {

		// The previously bound store is left untouched; a null argument keeps the old store.
		if (store != null) {
			this.store = store;
		}
	}

	protected void collapseIf(Event.NativePreviewEvent pe) {
		// The list container lives in RootPanel, not under the cell, so both elements are checked.
		// lastParent comes from saveContext in expand.
		Element target = pe.getNativeEvent().getEventTarget().cast();
		if (!listContainer.getElement().isOrHasChild(target) && !lastParent.isOrHasChild(target)) {
			collapse(lastContext, lastParent);
		}
	}

	/**
	 * The text is split on the delimiter, and each store item whose label equals one of the parts
	 * is returned. String.split reads the delimiter as a regular expression. The result follows
	 * store order, not text order. For "B, A", items labelled A then B are returned. Text that
	 * matches no label gives an empty list.
	 */
	protected List<T> getByValue(String value) {
		
	    List<String> values = Arrays.asList( value.split( getPropertyEditor().getDelimeter() ) );
		if  ( values.isEmpty() ) return Collections.emptyList();
		
	    List<T> result = new ArrayList<T>();
	    for ( int i = 0 ; i < store.size() ; i++ ) {
	    	T item = store.get(i);
			String v = labelProvider.getLabel(item);
			if ( (v != null) && (values.contains(v)) ) {
				result.add( item );
			}
        }
	    return result;
	  }

	protected void init(ListStore<T> store) {
		listContainer = new VerticalLayoutContainer();
		listContainer.getElement().makePositionable(true);
		listContainer.setBorders(true);
		listContainer.setShadow(true);

		if (showFilterField) {
			// VerticalLayoutData(1, -1) gives the filter field full width and its own height, and
			// the list view below takes the remaining height.
			listContainer.add(filterField, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		}
		listContainer.add(listView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

		bindStore(store);

		// Mousedown inside the list is stopped so that clicking a row does not take focus from the
		// input. Mousedown elsewhere, wheel and scroll collapse the drop-down only when they land
		// outside both the drop-down and the field.
		eventPreview = new BaseEventPreview() {
			@Override
			protected boolean onPreview(Event.NativePreviewEvent pe) {
				Element target = pe.getNativeEvent().getEventTarget().cast();
				switch (pe.getTypeInt()) {
					case Event.ONMOUSEDOWN:
						// mousedown inside the list view itself should not
						// collapse
						if (listView.getElement().isOrHasChild(target)) {
							pe.getNativeEvent().preventDefault();
							pe.getNativeEvent().stopPropagation();
						} else {
							collapseIf(pe);
						}
						break;
					case Event.ONMOUSEWHEEL:
					case Event.ONSCROLL:
						collapseIf(pe);
						break;
				}

				NativeEvent e = pe.getNativeEvent();

				// Enter while the list is expanded is consumed here and closes the list
				if ((pe.getTypeInt() == KeyNav.getKeyEvent()) && (expanded && (e.getKeyCode() == KeyCodes.KEY_ENTER))) {
					e.stopPropagation();
					e.preventDefault();
					if (GXT.isIE()) {
						ignoreNextEnter = true;
					}
					collapse(lastContext, lastParent);

				}
				return true;
			}
		};
		// Turning auto-hide off leaves closing entirely to collapseIf and the Enter branch above.
		eventPreview.setAutoHide(false);
	}

	protected void initView(CheckBoxListView<T> listView) {
		this.listView = listView;
		listView.addStyleName("x-ignore");
		listView.setBorders(false);
		listView.setSelectOnOver(true);
		listView.setTrackMouseOver(false);

		// The first call creates the registration group. Later calls remove the earlier handlers,
		// so only the current view's selection handler stays active.
		if (storeRegistration == null) {
			storeRegistration = new GroupingHandlerRegistration();
		} else {
			storeRegistration.removeHandler();
		}

		storeRegistration.add(
			listView.addSelectionHandler(
				new SelectionHandler<List<T>>() {
					@Override
					public void onSelection(SelectionEvent<List<T>> event) {
						// The new selection is stored and then pushed into the input text by
						// onSelect.
						selectedItems = event.getSelectedItem();
						onSelect(selectedItems);
					}
				}
			)
		);
		listView.getElement().getStyle().setOverflowX(Style.Overflow.HIDDEN);
	}

	protected boolean isFocusedWithTarget(Element parent, Element target) {
		// Counts clicks inside the detached drop-down as being within the field, as well as clicks
		// under parent.
		return parent.isOrHasChild(target) ||  listContainer.getElement().isOrHasChild(target);
	}

	protected void onEmptyResults(Context context, XElement parent) {
		collapse(context, parent);
	}

	@Override
	protected void onEnterKeyDown(
		Cell.Context context,
		Element parent,
		List<T> value,
		NativeEvent event,
		ValueUpdater<List<T>> valueUpdater
	) {
		// This skip pairs with the IE branch of the event preview, which has already collapsed the
		// list for this Enter.
		if (ignoreNextEnter) {
			ignoreNextEnter = false;
			return;
		}

		if (isExpanded() && (GXT.isOpera())) {
			return;
		}
		mimicking = false;

		super.onEnterKeyDown(context, parent, value, event, valueUpdater);
	}

	@Override
	protected void onNavigationKey(
		Cell.Context context,
		Element parent,
		List<T> value,
		NativeEvent event,
		ValueUpdater<List<T>> valueUpdater
	) {
		// Read-only fields ignore every navigation key, including Down, so they never open.
		if (isReadOnly()) {
			return;
		}

		switch (event.getKeyCode()) {
			case KeyCodes.KEY_TAB:
				// Tab collapses the list without stopping the event, so focus still moves on.
				if (isExpanded()) {
					if (GXTLogConfiguration.loggingIsEnabled()) {
						logger.finest("onTab");
					}
					collapse(lastContext, lastParent);
				}
				break;
			case KeyCodes.KEY_ESCAPE:
				if (isExpanded()) {
					event.preventDefault();
					event.stopPropagation();
					collapse(lastContext, lastParent);
				}
				break;
			case KeyCodes.KEY_SPACE:
				if (isExpanded()) {
					event.preventDefault();
					event.stopPropagation();
					// Space toggles the check state of the current row through the list view.
					listView.check();
					navKeyTask.delay(navKeyDelay);
				}
				break;
			case KeyCodes.KEY_UP:
				if (isExpanded()) {
					event.stopPropagation();
					listView.selectPrev();
					// The pointer resting over a row would otherwise re-highlight it.
					// Select-on-over stays off until navKeyTask fires navKeyDelay ms later.
					listView.setSelectOnOver(false);
					navKeyTask.delay(navKeyDelay);
				}
				break;
			case KeyCodes.KEY_DOWN:
				event.stopPropagation();
				event.preventDefault();
				// Down on a closed field opens it through the same path as a trigger click.
				if (!isExpanded()) {
					onTriggerClick(context, parent.<XElement> cast(), event, value, valueUpdater);
				} else {
					listView.selectNext();
					listView.setSelectOnOver(false);
					navKeyTask.delay(navKeyDelay);
				}
				break;
		}
	}

	protected void onResultsLoad(
		Cell.Context context,
		XElement parent,
		ValueUpdater<List<T>> updater,
		List<T> value
	) {
		// Called right after onFocus by onTriggerClick. Without focus it does nothing.
		if (!hasFocus(context, parent)) {
			return;
		}

		// An empty list view collapses the drop-down, an open one is only resized, and a closed
		// one is expanded. In every case the first row is selected at the end.
		if (listView.getStore().size() == 0) {
			onEmptyResults(context, parent);
		} else if (expanded) {
			restrict(parent);
		} else {
			expand(context, parent, updater, value);
		}
		getListView().selectZero();
	}

	/**
	 * Focus goes back to the input, then the rendered labels are written into it. For items A and
	 * B the input shows "A, B". The event goes to the handler manager of the saved context when it
	 * has one, otherwise to this cell.
	 */
	protected void onSelect(List<T> items) {
		if (GXTLogConfiguration.loggingIsEnabled()) {
			logger.finest("onViewClick parent.focus()");
		}
		
		// on IE8 the focus call is deferred
		if (GXT.isIE8()) {
		  Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
			  if (GXTLogConfiguration.loggingIsEnabled()) {
			    logger.finest("onViewClick parent.focus() actually ran");
			  }
			    getInputElement(lastParent).focus();
			}
		  });
		} else {
		    getInputElement(lastParent).focus();
		}
		
		String rv = getRenderedValue(items);
		boolean cancelled = false;
		if (!cancelled) {
			getInputElement(lastParent).setValue(rv);
			if (lastContext instanceof HandlerManagerContext) {
				HandlerManager manager = ((HandlerManagerContext) lastContext).getHandlerManager();
				CellSelectionEvent.fire(manager, lastContext, items);
			} else {
				CellSelectionEvent.fire(this, lastContext, items);
			}
		}
	}

	protected void onStoreUpdate(StoreUpdateEvent<T> event) {
	}

	@Override
	protected void onTriggerClick(
		Context context,
		XElement parent,
		NativeEvent event,
		List<T> value,
		ValueUpdater<List<T>> updater
	) {
		// Acts as a toggle: an open list closes, and a closed one is focused and then loaded. The
		// input is refocused in both cases.
		super.onTriggerClick(context, parent, event, value, updater);
		if (expanded) {
			collapse(context, parent);
		} else {
			onFocus(context, parent, value, event, updater);
			onResultsLoad(context, parent, updater, value);
		}
		getInputElement(parent).focus();
	}

	/**
	 * Sizes and places the drop-down under the field. Each label's width is capped at maxListWidth
	 * and can raise minListWidth. With labels of 80 and 620 px and a cap of 500, minListWidth
	 * becomes 500.
	 */
	protected void restrict(XElement parent) {
		TextMetrics metrics = TextMetrics.get();
		metrics.bind(parent);

		for (T item : getStore().getAll()) {
			String label = getLabelProvider().getLabel(item);
			int lineWidth = Math.min(metrics.getWidth(label), maxListWidth);

			if (getMinListWidth() < lineWidth) {
				setMinListWidth(lineWidth);
			}
		}

		// The parent's first child is the field wrapper. Its width sets the list width, and the
		// list is anchored to it.
		XElement wrapper = parent.getFirstChildElement().cast();
		int width = Math.max(wrapper.getWidth(true), minListWidth);

		// The container is hidden while its height is set to auto, so the natural height can be
		// measured without showing the intermediate state.
		listContainer.getElement().setVisibility(false);
		listView.setHeight("auto");
		listContainer.setHeight("auto");

		int fh = 0;
        
		int h = fh + listContainer.getOffsetHeight();
        // For example, a natural height of 450 in a 400 px window gives min(450, min(300, 390)) =
        // 300.
        int mH = Math.min(maxHeight, Window.getClientHeight() - 10);
		h = Math.min(h, mH);

		// The container's left and right frame widths are subtracted so that its outer width
		// matches the computed width.
		int aw = width
			- listContainer.getElement().getFrameWidth(com.sencha.gxt.core.client.Style.Side.LEFT, com.sencha.gxt.core.client.Style.Side.RIGHT);

		listContainer.getElement().makePositionable(true);
		listContainer.setPixelSize(aw, h);
		listContainer.getElement().setVisibility(true);
		listView.setWidth(aw);
		listView.setHeight(h - 2);
		listContainer.getElement().alignTo(
			wrapper,
			new com.sencha.gxt.core.client.Style.AnchorAlignment(com.sencha.gxt.core.client.Style.Anchor.TOP_LEFT, com.sencha.gxt.core.client.Style.Anchor.BOTTOM_LEFT, true),
			0,
			0
		);
		// Runs after the browser has applied the new size and position.
		Scheduler.get().scheduleDeferred(
			new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					listContainer.sync(true);
				}
			}
		);
	}

	@Override
	protected void triggerBlur(
		Cell.Context context,
		XElement parent,
		List<T> value,
		ValueUpdater<List<T>> valueUpdater
	) {
		// The drop-down closes before the superclass handles the blur.
		collapse(context, parent);
		super.triggerBlur(context, parent, value, valueUpdater);
	}

	public HandlerRegistration addSelectionHandler(SelectionHandler<List<T>> handler) {
		return addHandler(handler, SelectionEvent.getType());
	}

	public void collapse(Context context, final XElement parent) {
		if (!expanded) {
			return;
		}

		eventPreview.remove();

		expanded = false;

		// Clears the highlighted rows in the list view.
		listView.getSelectionModel().deselectAll();

		// The filter text is cleared so that the next open shows every row.
		if (showFilterField || filterField != null) {
			filterField.clear();
		}

		RootPanel.get().remove(listContainer);

		fireEvent(context, new CollapseEvent(context));
	}

	public void expand(
		final Context context,
		final XElement parent,
		final ValueUpdater<List<T>> updater,
		final List<T> value
	) {
		if (expanded) {
			return;
		}

		// saveContext records lastContext and lastParent for later collapse calls. focusedCell is
		// put back to null when it was null before the call, so opening does not mark the cell as
		// focused.
		boolean focused = focusedCell != null;
		saveContext(context, parent, null, updater, value);
		if (!focused) {
			focusedCell = null;
		}

		listContainer.getElement().makePositionable(true);
		// The container is attached to RootPanel with a fresh z-index, so it can float above other
		// content.
		listContainer.getElement().updateZIndex(0);
		RootPanel.get().add(listContainer);
		eventPreview.add();
		expanded = true;

		restrict(parent);

		// restrict runs again after layout, because sizes measured in the same pass may not be
		// final yet.
		Scheduler.get().scheduleDeferred(
			new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					restrict(parent);
				}
			}
		);

		if (navKeyTask == null) {
		     navKeyTask = new DelayedTask() {
		       public void onExecute() {
		         listView.setSelectOnOver(true);
		       }
		     };
		}

		// Also scheduled on open, so select-on-over is switched on navKeyDelay ms after expanding.
		navKeyTask.delay(navKeyDelay);

		fireEvent(context, new ExpandEvent(context));

	}

	public LabelProvider<? super T> getLabelProvider() {
		return labelProvider;
	}

	public CheckBoxListView<T> getListView() {
		return listView;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public int getMinListWidth() {
		return minListWidth;
	}

	public void setMinListWidth(int minListWidth) {
		this.minListWidth = minListWidth;
	}

	@Override
	public MSComboPropertyEditor getPropertyEditor() {
		// The constructor installs an MSComboPropertyEditor, and this cast relies on that.
		return (MSComboPropertyEditor) propertyEditor;
	}

	public ListStore<T> getStore() {
		return store;
	}

	/**
	 * Updates both the store used by parse and the list view's content. A null store leaves the
	 * cell's store unchanged.
	 */
	public void setStore(ListStore<T> store) {
		bindStore(store);
		getListView().setExtStore(store);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isShowFilterField() {
		return showFilterField;
	}

	/**
	 * Acts only when the flag changes. An open list is collapsed first. Turning the filter on
	 * builds a new field and inserts it above the list. Turning it off clears, unbinds and removes
	 * the field.
	 */
	public void setShowFilterField(boolean showFilterField) {
		if (!this.showFilterField && showFilterField) {
			if (expanded) {
				collapse(lastContext, lastParent);
			}
			initFilterField();
			listContainer.insert(filterField, 0, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		}

		if (this.showFilterField && !showFilterField && filterField != null) {
			if (expanded) {
				collapse(lastContext, lastParent);
			}
			filterField.clear();

			filterField.unbind(getListView().getStore());
			listContainer.remove(filterField);
			filterField = null;
		}

		this.showFilterField = showFilterField;
	}

	@Override
	public void onBrowserEvent(
		Context context,
		Element parent,
		List<T> value,
		NativeEvent event,
		ValueUpdater<List<T>> valueUpdater
	) {
		Element target = event.getEventTarget().cast();

		// Events whose target lies outside the cell's own element are dropped before the
		// superclass sees them.
		if (!parent.isOrHasChild(target)) {
			return;
		}

		super.onBrowserEvent(context, parent, value, event, valueUpdater);

	}

	@Override
	public void render(Cell.Context context, List<T> value, SafeHtmlBuilder sb) {
		String v = "";
		if (value != null) {
			v = getPropertyEditor().render(value);
		}
		// Text still being edited, held in the view data, wins over the rendered labels. A null
		// value is rendered as "".
		FieldViewData viewData = checkViewData(context, v);
		String s = viewData != null ? viewData.getCurrentValue() : v;

		FieldAppearanceOptions options = new FieldAppearanceOptions(width,
				height, isReadOnly());
		options.setName(name);
		options.setEmptyText(getEmptyText());
		options.setHideTrigger(isHideTrigger());
		options.setEditable(isEditable());
		options.setDisabled(isDisabled());
		getAppearance().render(sb, s == null ? "" : s, options);
	}

	public void setLoadingHtml(SafeHtml loadingHtml) {
		getListView().setLoadingHtml(loadingHtml);
	}

	public void setLoadingText(String loadingText) {
		getListView().setLoadingText(loadingText);
	}
	
}
