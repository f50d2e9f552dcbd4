/*
 * Edits a calculation reference packed into one 32-bit integer, shown as five fields: year, month,
 * day, calculation number and a source range. createSelectableView reads a base year and bit
 * widths from the dialog's Info parameter, splits the ObjRef integer into the fields, and returns
 * a SelectableView whose getSelection packs them back through prepareValue. Components sit from
 * the low bits as range, number, day, month, then the year in the remaining bits. Validators on
 * month, day and number enable or disable the fields after them, and a disabled field contributes
 * zero bits when packing.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view;

import com.google.common.base.Strings;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.EditorError;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.Validator;

import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class CalculationRangeView extends CompositeLayout implements SelectableView.IsSelectableView {
	/**
	 * The id carries the month number packed into the month bits; id 0 means the month is ignored
	 * and, through the month validator, disables day, number and range.
	 */
	private static final RecordValue[] MONTH_VALUES = new RecordValue[]{
			new RecordValue("0", "без учета месяца"),
			new RecordValue("1", "январь"), new RecordValue("2", "февраль"), new RecordValue("3", "март"),
			new RecordValue("4", "апрель"), new RecordValue("5", "май"), new RecordValue("6", "июнь"),
			new RecordValue("7", "июль"), new RecordValue("8", "август"), new RecordValue("9", "сентябрь"),
			new RecordValue("10", "октябрь"), new RecordValue("11", "ноябрь"), new RecordValue("12", "декабрь")
	};
	/**
	 * Indexed by month minus one in getRangeText.
	 */
	private static final String[] SHORT_MONTH_NAMES = new String[]{"янв.", "фев.", "март", "апр.",
			"май ", "июнь", "июль", "авг.", "сен.", "окт.", "ноя.", "дек."};
	private static final String NO_RANGE_TEXT = "(Без учета периода)";

	private final VerticalLayoutContainer container = new VerticalLayoutContainer();

	private final StimateField yearField, monthField;
	private final StimateField dayField, numberField;
	private final StimateField rangeField;

	/**
	 * Bit widths of the packed components, used unless Info overrides them; with these defaults
	 * the lower fields take 7+8+5+4 = 24 bits, leaving 8 bits for the year offset from baseYear,
	 * so years 1950 to 2205.
	 */
	private int monthLength  = 4;
	private int dayLength    = 5;
	private int numberLength = 8;
	private int rangeLength  = 7;

	private int baseYear          = 1950;
	/**
	 * Range ids are biased by half their span: with rangeLength 7 the value 64 means no month
	 * shift, 63 one month back and 65 one month forward.
	 */
	private int sourceDisplacement = (1 << rangeLength) / 2;

	public CalculationRangeView() {
		yearField = new StimateField(new StimateFieldMetadataBuilder().fieldName("year").id("year").header("Год").dataType(5).editable(true).editStyle(EditStyle.spinner).asParamMetadata());
		monthField = new StimateField(new StimateFieldMetadataBuilder().fieldName("month").id("month").header("Месяц").dataType(15).editable(true).editStyle(EditStyle.comboBox, EditStyle.inputNotAllowed).values(MONTH_VALUES).asParamMetadata());

		// Re-runs the month validator on every selection so the enablement cascade follows the
		// chosen month.
		monthField.addValueChangeHandler(valueChangeEvent -> monthField.validate());
		monthField.setValidateOnBlur(true);
		monthField.setAutoValidate(true);
		monthField.setFinishEditOnSelect(true);
		// Used only for its side effect: it returns null, so it reports no error, but it switches
		// the later fields; dayField, numberField and rangeField are assigned further down, so it
		// relies on running after construction.
		monthField.addValidator(new Validator<RecordValue>() {
			@Override
			public List<EditorError> validate(Editor<RecordValue> editor, RecordValue object) {
				// Month id 0 disables all three later fields; any other month enables day and
				// validates it, which passes the cascade on to number and range.
				if (MONTH_VALUES[0].equals(object)) {
					dayField.setEnabled(false);
					numberField.setEnabled(false);
					rangeField.setEnabled(false);
				} else {
					dayField.setEnabled(true);
					dayField.validate();
				}
				return null;
			}
		});

		dayField = new StimateField(new StimateFieldMetadataBuilder().fieldName("day").id("day").header("День расчёта").dataType(5).editable(true).editStyle(EditStyle.spinner).asParamMetadata());
		dayField.setAutoValidate(true);
		dayField.addValidator(new Validator<RecordValue>() {
			@Override
			public List<EditorError> validate(Editor<RecordValue> editor, RecordValue object) {
				// Day text "0" disables number and range; a null value counts as non-zero and
				// enables number.
				if (object != null && Objects.equals(object.getText(), "0")) {
					numberField.setEnabled(false);
					rangeField.setEnabled(false);
				} else {
					numberField.setEnabled(true);
					numberField.validate();
				}
				return null;
			}
		});
		numberField = new StimateField(new StimateFieldMetadataBuilder().fieldName("number").id("number").header("Номер расчёта").dataType(5).editable(false).editStyle(EditStyle.spinner).asParamMetadata());
		numberField.setAutoValidate(true);
		numberField.addValidator(new Validator<RecordValue>() {
			@Override
			public List<EditorError> validate(Editor<RecordValue> editor, RecordValue object) {
				// Number text "0" disables the range field, any other value or null enables it.
				if (object != null && Objects.equals(object.getText(), "0")) {
					rangeField.setEnabled(false);
				} else {
					rangeField.setEnabled(true);
				}
				return null;
			}
		});
		rangeField = new StimateField(new StimateFieldMetadataBuilder().fieldName("range").id("range").header("За период").dataType(14).editable(false).editStyle(EditStyle.comboBox, EditStyle.inputNotAllowed).values(MONTH_VALUES).asParamMetadata());
		// Range options come from the server rather than MONTH_VALUES: GetRangeSourceList is sent
		// with the current year text and month id, and the values are read from the reply's Items
		// attribute.
		rangeField.setValuesRpcProxy(new RecordValuesRpcProxy() {
			@Override
			protected void doLoad(RecordSetPageInfo paging, String filterText, AsyncCallback<RecordValue[]> callback) {
				StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(
						new RpcRequest("ABLUtils", "GetRangeSourceList")
								.addParameter("Year", yearField.getValue().getText())
								.addParameter("Month", monthField.getValue().getId()),
						"Items",
						callback
				);
			}
		});

		container.add(new FieldLabel(yearField, yearField.getCell().getMetadata().getHeader()));
		container.add(new FieldLabel(monthField, monthField.getCell().getMetadata().getHeader()));
		container.add(new FieldLabel(dayField, dayField.getCell().getMetadata().getHeader()));
		container.add(new FieldLabel(numberField, numberField.getCell().getMetadata().getHeader()));
		container.add(new FieldLabel(rangeField, rangeField.getCell().getMetadata().getHeader()));

		initWidget(container);
	}

	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		final String info = dialogMetadata.asString("Info");
		// Info is comma-separated: base year, then month, day, number and range widths; each value
		// present overrides the current setting and missing trailing ones keep it, so "2000,4"
		// sets baseYear 2000 and monthLength 4 only.
		if (!Strings.isNullOrEmpty(info)) {
			final String[] infoArray = info.split(",");
			if (infoArray.length > 0) {
				baseYear = Integer.parseInt(infoArray[0]);
				if (infoArray.length > 1) {
					monthLength = Integer.parseInt(infoArray[1]);
					if (infoArray.length > 2) {
						dayLength = Integer.parseInt(infoArray[2]);
						if (infoArray.length > 3) {
							numberLength = Integer.parseInt(infoArray[3]);
							if (infoArray.length > 4) {
								rangeLength = Integer.parseInt(infoArray[4]);
								sourceDisplacement = (1 << rangeLength) / 2;
							}
						}
					}
				}
			}
		}

		int rangeBits=0;
		int offset = 0;
		try {
			// Parsed as a long and narrowed so the low 32 bits survive: 4294967295 becomes -1 with
			// every bit set. A missing or unparsable ObjRef leaves 0, which decodes to year
			// baseYear and zero for every other field.
			rangeBits = (int) Long.parseLong(dialogMetadata.asString("ObjRef"));
		} catch (Exception ignore) {}
		//	Распределяем по компонентам
		final int range = getValue(rangeBits, offset, rangeLength);
		offset += rangeLength;
		final int number = getValue(rangeBits, offset, numberLength);
		offset += numberLength;
		final int day = getValue(rangeBits, offset, dayLength);
		offset += dayLength;
		final int month = getValue(rangeBits, offset, monthLength);
		offset += monthLength;
		// The year takes all bits above the other fields; with defaults that is 32 - 24 = 8 bits,
		// added to baseYear.
		final int year = baseYear + getValue(rangeBits, offset, 32 - offset);

		yearField.setValue(new RecordValue("", String.valueOf(year)));
		monthField.setValue(new RecordValue(String.valueOf(month), null));
		dayField.setValue(new RecordValue("", String.valueOf(day)));
		numberField.setValue(new RecordValue("", String.valueOf(number)));
		// The id is the raw biased range value; its text is computed locally by getRangeText.
		rangeField.setValue(new RecordValue(String.valueOf(range), getRangeText(year, month, range, sourceDisplacement)));
		// Runs the month validator so the enablement of day, number and range matches the loaded
		// values.
		monthField.validate();

		return new SelectableView() {
			@Override
			public Widget asWidget() {
				return CalculationRangeView.this;
			}

			@Override
			public RefBookSelectDialog.SelectionResult getSelection() {
				// Packs the current field values each time the selection is requested.
				return new RefBookSelectDialog.SelectionResult(prepareValue());
			}

			@Override
			public Size getSize() {
				return new Size(300, 200);
			}
		};
	}

	/**
	 * Inverse of the decoding in createSelectableView with the same order and widths; a disabled
	 * or empty field leaves its bits zero. The packed int is returned as the decimal id, negative
	 * when the year offset sets bit 31.
	 */
	private RecordValue prepareValue() {
		int offset = 0;
		int range = 0;
		//	Диапазон источника данных
		if (rangeField.isEnabled()){
			final RecordValue rv = rangeField.getValue();
			if (rv != null && rv.getId() != null) {
				range = concatValue(range, Integer.parseInt(rv.getId()), offset, rangeLength);
			}
		}
		offset += rangeLength;
		//	Номер расчёта
		if (numberField.isEnabled()){
			final RecordValue rv = numberField.getValue();
			if (rv != null && rv.getText() != null) {
				range = concatValue(range, Integer.parseInt(rv.getText()), offset, numberLength);
			}
		}
		offset += numberLength;
		//	День месяца
		if (dayField.isEnabled()){
			final RecordValue rv = dayField.getValue();
			if (rv != null && rv.getText() != null) {
				range = concatValue(range, Integer.parseInt(rv.getText()), offset, dayLength);
			}
		}
		offset += dayLength;
		//	Месяц
		if (monthField.isEnabled()){
			final RecordValue rv = monthField.getValue();
			if (rv != null && rv.getId() != null) {
				range = concatValue(range, Integer.parseInt(rv.getId()), offset, monthLength);
			}
		}
		offset += monthLength;
		//	Год, занимает оставшиеся биты
		final RecordValue rv = yearField.getValue();
		if (rv != null && rv.getText() != null) {
			// Stored as the offset from baseYear, masked to the remaining bits.
			range = concatValue(range, Integer.parseInt(rv.getText()) - baseYear, offset, 32 - offset);
		}
		return new RecordValue(String.valueOf(range), "");
	}

	/**
	 * Extracts length bits starting at bit offset; the unsigned shift keeps the sign bit from
	 * spreading. Example: source 0x1234, offset 4, length 8 gives 0x23.
	 */
	private static int getValue(int source, int offset, int length) {
		return (source >>> offset) & (0xFFFFFFFF >>> (32 - length));
	}

	/**
	 * ORs data into target at offset after masking it to length bits, so oversized values are
	 * truncated: day 40 with 5 bits stores 8. Each slot is written once, so the target bits there
	 * are still zero.
	 */
	private static int concatValue(int target, int data, int offset, int length) {
		return target | ((data & (0xFFFFFFFF >>> (32 - length))) << offset);
	}

	//	Смещение периода
	private static String getRangeText(int year, int month, int source, int offset){
		// Removes the bias from source and adds it to year and month counted in months: year 2020,
		// month 3, source 65, offset 64 gives 24244 months, so 2020 and remainder 4, "2020, апр.".
		// A zero source or month yields NO_RANGE_TEXT.
		if (source > 0 && month > 0) {
			int monthCount = year * 12 + month + source - offset;
			int newYear = monthCount / 12;
			int newMonth = monthCount % 12;
			// A remainder of 0 is December of the year before: month 12 with source 64 gives
			// 24252, year 2021 remainder 0, shown as "2020, дек.".
			if (newMonth == 0) {
				newMonth = 12;
				newYear--;
			}
			return "" + newYear + ", " + SHORT_MONTH_NAMES[newMonth - 1];
		}
		return NO_RANGE_TEXT;
	}
}
