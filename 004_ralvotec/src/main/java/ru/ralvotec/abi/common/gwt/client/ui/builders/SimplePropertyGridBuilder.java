/*
 * Extends the property grid builder for SimpleProperty items created by a supplied factory. It
 * offers one-call helpers for text, date-time and combo box properties, plus a value setter. Each
 * helper adds a fresh property and, for Custom styles, attaches metadata with the needed editor
 * and value cell. The base builder's chaining methods are overridden only to return this subclass
 * type.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.sencha.gxt.data.shared.Converter;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Date;
import java.util.function.Function;
import java.util.function.Supplier;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.SimpleProperty;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;

public class SimplePropertyGridBuilder<T extends SimpleProperty> extends PropertyGridBuilder<T> {

	/**
	 * The pattern "dd.MM.yyyy HH:mm:ss" is 19 characters, and the mask in createMaskedField is
	 * also 19, with a digit slot for each digit.
	 */
	private static final DateTimeFormat DATE_TIME_TEXT_FORMAT = DateTimeFormat.getFormat("dd.MM.yyyy' 'HH:mm:ss");
	
	private final class DateTimeTextConverter implements Converter<Date, String> {
		
		@Override
		public String convertModelValue(Date object) {
			return object != null ? DATE_TIME_TEXT_FORMAT.format(object) : null;
		}
		
		/**
		 * Returns null for null input and for text the format cannot parse, because parse throws
		 * IllegalArgumentException on such text.
		 */
		@Override
		public Date convertFieldValue(String object) {
			if (object == null) {
				return null;
			}
			try {
				return DATE_TIME_TEXT_FORMAT.parse(object);
			}
			catch(IllegalArgumentException e){
				return null;
			}
		}
		
	}
	
	final private Supplier<T> factory;
	
	public SimplePropertyGridBuilder(Supplier<T> factory) {
		// The base constructor ignores its class argument, so null is passed.
		super(null);
		this.factory = factory;
	}
	
	public SimplePropertyGridBuilder<T> add(String propertyName, Property.EditStyle editStyle) {
		// A non-null factory is required. Each call takes a new property from it and sets its name
		// and edit style before the base add makes it the last property.
		checkFactory("Cannot create date property with name " + propertyName + " . Factory is null");
		T p = factory.get();
		p.setName(propertyName);
		p.setEditStyle(editStyle);
		return add(p);
	}
	
	public SimplePropertyGridBuilder<T> dateTime(String propertyName) {
		// The Date value is edited as text in a masked field. The converter formats and parses
		// between the two, and the value cell shows the formatted date.
		return add(propertyName, Property.EditStyle.Custom).metadata(
				PropertyMetadataBuilder.propertyMetadata(Date.class, String.class)
				.editor(createMaskedField(), new DateTimeTextConverter())
				.valueCellLabel(DATE_TIME_TEXT_FORMAT::format) );
	}
	

	public SimplePropertyGridBuilder<T> text(String propertyName) {
		return add(propertyName, Property.EditStyle.Text);
	}

	public <V> SimplePropertyGridBuilder<T> comboBox(String propertyName, ComboBoxBuilder<V> comboBoxBuilder) {
		// valueCls is null because propertyMetadata only uses its argument to fix V. Using the
		// one-argument editor keeps the value and editor types the same, so no converter is set.
		Preconditions.checkNotNull(comboBoxBuilder.labelProvider, "Cannot create comboBox property with name " + propertyName + " . comboBoxBuilder.labelProvider is null");
		Class<V> valueCls = null;
		return add(propertyName, Property.EditStyle.Custom).metadata(
				PropertyMetadataBuilder.propertyMetadata(valueCls)
				.editor(comboBoxBuilder.build())
				.valueCellLabel(comboBoxBuilder.labelProvider::getLabel) );
	}
	
	public SimplePropertyGridBuilder<T> value(Object value) {
		// Sets the value on the property added most recently; it throws if none has been added.
		ensureLastProperty().setValue(value);
		return this;
	}
	
	private void checkFactory(String msg) {
		Preconditions.checkNotNull(factory, msg);
	}
	
	private Field<String> createMaskedField() {
		TextField field = new TextField();
		MaskedInput maskedInput = new MaskedInput("##.##.#### ##:##:##");
		maskedInput.initPlugin(field);
		return field;
	}

	// override superclass methods to keep the builder type when chaining
	
	@Override
	public SimplePropertyGridBuilder<T> key(Function<T, String> keyProvider) {
		// The cast holds because each base method returns this.
		return (SimplePropertyGridBuilder<T>) super.key(keyProvider);
	}
	
	@Override
	public SimplePropertyGridBuilder<T> nameHeader(String nameHeader) {
		return (SimplePropertyGridBuilder<T>) super.nameHeader(nameHeader);
	}
	
	@Override
	public SimplePropertyGridBuilder<T> valueHeader(String valueHeader) {
		return (SimplePropertyGridBuilder<T>) super.valueHeader(valueHeader);
	}
	
	@Override
	public SimplePropertyGridBuilder<T> nameColumnWidth(Integer nameColumnWidth) {
		return (SimplePropertyGridBuilder<T>) super.nameColumnWidth(nameColumnWidth);
	}
	
	@Override
	public SimplePropertyGridBuilder<T> valueColumnWidth(Integer valueColumnWidth) {
		return (SimplePropertyGridBuilder<T>) super.valueColumnWidth(valueColumnWidth);
	}

	@Override
	public SimplePropertyGridBuilder<T> add(T root) {
		return (SimplePropertyGridBuilder<T>) super.add(root);
	}
	
	@Override
	public SimplePropertyGridBuilder<T> addChild(String parentKey, T child) {
		return (SimplePropertyGridBuilder<T>) super.addChild(parentKey, child);
	}
	
	@Override
	public SimplePropertyGridBuilder<T> title(String propertyTitle) {
		return (SimplePropertyGridBuilder<T>) super.title(propertyTitle);
	}

	@Override
	public <N, O> SimplePropertyGridBuilder<T> metadata(PropertyMetadataBuilder<N, O> builder) {
		return (SimplePropertyGridBuilder<T>) super.metadata(builder);
	}
	
}
