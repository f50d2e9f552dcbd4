/*
 * Non-editable trigger field whose value is a list of store items picked through a checked list in
 * its cell; setValue copies the list into those checks before storing it.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.sencha.gxt.cell.core.client.form.TriggerFieldCell;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.form.TriggerField;

import java.util.List;

/**
 * Компонент-выпадающий список с множественным выбором.
 * @param <T> Тип хранимого значения
 */
public class MultiSelectComboBox<T> extends TriggerField<List<T>>
{
	/**
	 * getCell casts to MultiSelectComboBoxCell, so a cell of another type fails on getCell,
	 * setValue and getStore.
	 */
	public MultiSelectComboBox(TriggerFieldCell<List<T>> cell)
	{
		super(cell);
		super.setEditable(false);
	}

	public MultiSelectComboBox(ListStore<T> store, LabelProvider<? super T> labelProvider)
	{
		this(new MultiSelectComboBoxCell<T>(store, labelProvider));
	}

	public MultiSelectComboBox(ListStore<T> store, LabelProvider<? super T> labelProvider, boolean showFilterField)
	{
		this(new MultiSelectComboBoxCell<T>(store, labelProvider, showFilterField));
	}

	@Override
	public void setValue(List<T> value, boolean fireEvents)
	{
		// A null value leaves the current checks as they are.
		if (value != null) 
			getCell().getListView().setChecked(value);
		
		super.setValue(value, fireEvents);
	}
	
	@Override
	public MultiSelectComboBoxCell<T> getCell() 
	{
		return (MultiSelectComboBoxCell<T>) super.getCell();
	}

	/**
	 * Ignores calls, so editing stays off as set in the constructor.
	 */
	@Override
	public void setEditable(boolean editable) 
	{
	}

	public ListStore<T> getStore()
	{
		return getCell().getStore();
	}
	
	public void selectAll()
	{
	}
}
