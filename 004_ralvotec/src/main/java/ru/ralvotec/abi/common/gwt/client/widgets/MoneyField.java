/*
 * Number field for BigDecimal amounts that parses and shows values through one shared two-decimal
 * grouping format, e.g. 1234.5 as 1,234.50.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.i18n.client.NumberFormat;
import com.sencha.gxt.cell.core.client.form.NumberInputCell;
import com.sencha.gxt.widget.core.client.form.NumberField;
import com.sencha.gxt.widget.core.client.form.NumberPropertyEditor;

import java.math.BigDecimal;

public class MoneyField extends NumberField<BigDecimal> 
{
	static final NumberFormat globalFormat = NumberFormat.getFormat("#,##0.00");
	
	public MoneyField()
	{
		super(new NumberPropertyEditor.BigDecimalPropertyEditor(globalFormat));
		// Input that fails to parse is kept in the field rather than cleared.
		setClearValueOnParseError(false);
	}
	
	public MoneyField(NumberInputCell<BigDecimal> cell) 
	{
		super(cell, new NumberPropertyEditor.BigDecimalPropertyEditor(globalFormat));
		setClearValueOnParseError(false);
	}
}
