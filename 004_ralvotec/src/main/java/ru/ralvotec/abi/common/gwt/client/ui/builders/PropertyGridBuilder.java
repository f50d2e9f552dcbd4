/*
 * Builds a PropertyGrid over a tree of properties. key sets how each property is keyed, and add
 * and addChild fill a PropertyStore that is created on first use. title and metadata attach
 * display and editing details to the property added just before them. build creates the grid from
 * the store and the column settings, applies each property's custom editor and cells, and then
 * applies name cells for properties that have a title. The nested metadata builder gathers an
 * editor, an optional converter, and name and value cells for one property whose edit style is
 * Custom.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.sencha.gxt.cell.core.client.LabelProviderSafeHtmlCell;
import com.sencha.gxt.data.shared.Converter;
import com.sencha.gxt.widget.core.client.form.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ColumnModelBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.common.shared.util.SafeUtils;

public class PropertyGridBuilder<T extends Property> implements Builder<PropertyGrid<T>> {

	/**
	 * build returns the same PropertyMetadata object every time. Setter calls made after build
	 * therefore still change metadata that has already been handed out.
	 */
	public static class PropertyMetadataBuilder<N, O> implements Builder<PropertyMetadata<N, O>> {

		private final PropertyMetadata<N, O> m = new PropertyMetadata<N, O>();

		/**
		 * The class arguments are never read; they only fix the type parameters. For example,
		 * propertyMetadata(Date.class, String.class) yields a builder typed Date to String.
		 */
		public static <N> PropertyMetadataBuilder<N, N> propertyMetadata(Class<N> propertyValueCls) {
			return new PropertyMetadataBuilder<N, N>();
		}

		public static <N, O> PropertyMetadataBuilder<N, O> propertyMetadata(Class<N> propertyValueCls, Class<O> editorValueCls) {
			return new PropertyMetadataBuilder<N, O>();
		}

		public static <N> PropertyMetadataBuilder<List<N>, List<N>> listPropertyMetadata(Class<N> propertyListValueCls) {
			return new PropertyMetadataBuilder<List<N>, List<N>>();
		}

		/**
		 * The converter maps the property value N to the editor value O. This overload does not
		 * check for an earlier editor, so it overwrites one.
		 */
		public PropertyMetadataBuilder<N, O> editor(Field<O> editor, Converter<N, O> converter) {
			Preconditions.checkNotNull(editor);
			Preconditions.checkNotNull(converter);
			m.setEditor(editor);
			m.setConverter(converter);
			return this;
		}

		@SuppressWarnings("unchecked")
		public PropertyMetadataBuilder<N, O> editor(Field<N> editor) {
			Preconditions.checkNotNull(editor);

			// Throws IllegalArgumentException if an editor is already set. The cast assumes N and
			// O are the same type, which holds because no converter is involved.
			Preconditions.checkArgument(m.getEditor() == null);

			m.setEditor((Field<O>) (Field<?>) editor);
			return this;
		}

		/**
		 * The function becomes the label provider, so the name cell shows its output for each
		 * property name.
		 */
		public PropertyMetadataBuilder<N, O> nameCellLabel(Function<String, String> labelProvider) {
			Preconditions.checkNotNull(labelProvider);
			return nameCell(new LabelProviderSafeHtmlCell<String>(labelProvider::apply));
		}

		public PropertyMetadataBuilder<N, O> valueCellLabel(Function<N, String> labelProvider) {
			Preconditions.checkNotNull(labelProvider);
			return valueCell(new LabelProviderSafeHtmlCell<N>(labelProvider::apply));
		}

		public PropertyMetadataBuilder<N, O> valueCell(Cell<N> cell) {
			Preconditions.checkNotNull(cell);
			m.setValueCell(cell);
			return this;
		}

		public PropertyMetadataBuilder<N, O> nameCell(Cell<String> cell) {
			Preconditions.checkNotNull(cell);
			m.setNameCell(cell);
			return this;
		}

		@Override
		public PropertyMetadata<N, O> build() {
			return m;
		}

	}

	private static class PropertyMetadata<N, O> {
		private Field<O> editor;
		private Converter<N, O> converter;
		private Cell<String> nameCell;
		private Cell<N> valueCell;

		public PropertyMetadata() {
		}

		public Field<O> getEditor() {
			return editor;
		}

		public void setEditor(Field<O> editor) {
			this.editor = editor;
		}

		public Converter<N, O> getConverter() {
			return converter;
		}

		public void setConverter(Converter<N, O> converter) {
			this.converter = converter;
		}

		public Cell<String> getNameCell() {
			return nameCell;
		}

		public void setNameCell(Cell<String> nameCell) {
			this.nameCell = nameCell;
		}

		public Cell<N> getValueCell() {
			return valueCell;
		}

		public void setValueCell(Cell<N> valueCell) {
			this.valueCell = valueCell;
		}

	}

	/**
	 * Metadata is keyed by the property object, so lookups rely on T's equals and hashCode. Titles
	 * are keyed by property name, so properties with the same name share one title.
	 */
	private final Map<T, PropertyMetadata<?, ?>> metadatas = new HashMap<>();
	private final Map<String, String> titles = new HashMap<String, String>();
	private PropertyStore<T> store;
	private Function<T, String> keyProvider;
	private String nameHeader = "Параметр";
	private String valueHeader = "Значение";
	private Integer nameColumnWidth;
	private Integer valueColumnWidth;
	/**
	 * Holds the most recently added root or child; title and metadata act on it, and value in the
	 * subclass does too.
	 */
	private T lastProperty;

	/**
	 * The class argument is not used and only fixes T for the caller.
	 */
	public PropertyGridBuilder(Class<? extends T> cls) {
		// nothing to do
	}

	@Override
    public PropertyGrid<T> build() {
		return buildGrid();
	}

	public PropertyGridBuilder<T> key(Function<T, String> keyProvider) {
		// Rejects only a null provider; a later call replaces the earlier provider. It must be
		// called before add, addChild or build, because each of them requires it.
		Preconditions.checkArgument(keyProvider != null, "KeyProvider already assigned");
		this.keyProvider = keyProvider;
		return this;
	}

	public PropertyGridBuilder<T> nameHeader(String nameHeader) {
		this.nameHeader = nameHeader;
		return this;
	}

	public PropertyGridBuilder<T> valueHeader(String valueHeader) {
		this.valueHeader = valueHeader;
		return this;
	}

	public PropertyGridBuilder<T> nameColumnWidth(Integer nameColumnWidth) {
		this.nameColumnWidth = nameColumnWidth;
		return this;
	}

	public PropertyGridBuilder<T> valueColumnWidth(Integer valueColumnWidth) {
		this.valueColumnWidth = valueColumnWidth;
		return this;
	}

	public PropertyGridBuilder<T> add(T root) {
		checkStoreInitialized();
		store.add(root);
		lastProperty = root;

		return this;
	}

	public PropertyGridBuilder<T> addChild(String parentKey, T child) {
		checkStoreInitialized();

		// The parent is found by the key string the key provider gives, so the parent must have
		// been added earlier.
		T parent = store.findModelWithKey(parentKey);
		Preconditions.checkNotNull(parent, "Parent property with key = \"" + parentKey + "\" not found. You must add parent property first!");

		store.add(parent, child);
		lastProperty = child;

		return this;
	}

	public PropertyGridBuilder<T> title(String propertyTitle) {
		this.titles.put(ensureLastProperty().getName(), propertyTitle);
		return this;
	}

	public <N, O> PropertyGridBuilder<T> metadata(PropertyMetadataBuilder<N, O> builder) {
		// Metadata is allowed only for Custom edit style. Only the first metadata call for a
		// property is kept; later ones are ignored without an error.
		Preconditions.checkArgument(ensureLastProperty().getEditStyle() == Property.EditStyle.Custom, "For setting metadata last property " + lastProperty + " must have custom edit style (ru.ralvotec.abi.common.gwt.client.data.Property.Custom)");
		if (!metadatas.containsKey(lastProperty)) {
			metadatas.put(lastProperty, builder.build());
		}
		return this;
	}

	protected T ensureLastProperty() {
		Preconditions.checkNotNull(lastProperty, "You must add property first!");
		return lastProperty;
	}

	private void checkStoreInitialized() {
		Preconditions.checkNotNull(keyProvider, "KeyProvider must be not null when using this method!");
		if (store == null) {
			// The lambda reads the keyProvider field each time it runs. A key call made after the
			// store exists therefore changes the keys the store computes.
			store = new PropertyStore<T>(item -> SafeUtils.toString(keyProvider.apply(item), ""));
		}
	}

	/**
	 * If nothing was added, the store is created here and the grid starts empty.
	 */
	private <N, O> PropertyGrid<T> buildGrid() {
		checkStoreInitialized();

		ColumnModelBuilder<T> columnModelBuilder = createColumnModelBuilder();

		PropertyGrid<T> grid = new PropertyGrid<T>(store, columnModelBuilder);

		for (java.util.Map.Entry<T, PropertyMetadata<?, ?>> entry : metadatas.entrySet()) {
			@SuppressWarnings("unchecked")
			PropertyMetadata<N, O> m = (PropertyMetadata<N, O>) entry.getValue();
			T prop = entry.getKey();

			// The converter is null when the one-argument editor was used, or when no editor was
			// set at all.
			if (m.getConverter() == null) {
				grid.setCustomEditor(prop, m.getEditor());
			} else {
				grid.setCustomEditor(prop, m.getConverter(), m.getEditor());
			}
			Cell<String> nameCell = m.getNameCell();
			if (nameCell != null) {
				grid.setNameCell(prop, nameCell);
			}
			Cell<N> valueCell = m.getValueCell();
			if (valueCell != null) {
				grid.setValueCell(prop, valueCell);
			}
		}
		// create name cells for properties that have a title
		store.getAll().forEach(p -> {
			String title = titles.get(p.getName());
			if (!Strings.isNullOrEmpty(title)) {
				// Runs after the metadata loop, so a title replaces any name cell that metadata
				// set for the same property. The label ignores the cell value and always shows the
				// title.
				grid.setNameCell(p, new LabelProviderSafeHtmlCell<String>(value -> title));
			}
		});

		return grid;
	}

	private ColumnModelBuilder<T> createColumnModelBuilder() {
		// Widths may be null; they are passed to the column model builder unchanged.
		return new ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid.PropertyGridColumnModelBuilder(
				nameHeader, valueHeader,
				nameColumnWidth, valueColumnWidth);
	}

}
