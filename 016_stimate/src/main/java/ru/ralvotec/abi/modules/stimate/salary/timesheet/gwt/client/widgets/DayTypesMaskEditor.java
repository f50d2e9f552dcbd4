/*
 * Edits an integer bit mask through checkboxes, one checkbox per flag bit, grouped into three
 * field sets: day kinds, day types and weekdays. Each addCheckBox call both builds a checkbox and
 * registers it in checkBoxes under its bit, so the map is filled while the constructor builds the
 * layout. setValue and getValue then walk only that map, which makes the map the single link
 * between bits and boxes.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets;

import com.google.gwt.user.client.TakesValue;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.FieldSet;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.WidgetWrapUtil;

/*
* КОММЕНТАРИЙ: 
* класс виджета выбора типов дней в ползователяском интерфейсе
*/
@SuppressWarnings("GwtInconsistentSerializableClass")
public class DayTypesMaskEditor extends CompositeLayout implements TakesValue<Integer> {

	/**
	 * Weekdays take bits 16 to 22, types bits 24 to 27, kinds bits 28 and 29; any other bit has no
	 * box, so setValue ignores it and getValue never sets it.
	 */
	private static final int DAY_MON = (int) Math.pow(2, 16);
	private static final int DAY_TUE = (int) Math.pow(2, 17);
	private static final int DAY_WED = (int) Math.pow(2, 18);
	private static final int DAY_THU = (int) Math.pow(2, 19);
	private static final int DAY_FRI = (int) Math.pow(2, 20);
	private static final int DAY_SAT = (int) Math.pow(2, 21);
	private static final int DAY_SUN = (int) Math.pow(2, 22);

	private static final int TYPE_SIMPLE = (int) Math.pow(2, 24);
	private static final int TYPE_HOLIDAY = (int) Math.pow(2, 25);
	private static final int TYPE_DAY_OFF = (int) Math.pow(2, 26);
	private static final int TYPE_PRE_HOLIDAY = (int) Math.pow(2, 27);

	private static final int KIND_USED = (int) Math.pow(2, 28);
	private static final int TYPE_NOT_USED = (int) Math.pow(2, 29);

	/**
	 * Keyed by the single-bit flag; each key is a distinct power of two, so no entry overwrites
	 * another.
	 */
	private final Map<Integer, CheckBox> checkBoxes = new HashMap<Integer, CheckBox>();

	public DayTypesMaskEditor() {

		// The kinds and types field sets are stacked vertically on the left, with the weekday set
		// to their right.
		initWidget(
				UI.containers().horizontal()
						.add(
								UI.containers().vertical().add(createDayKindsCheckBoxes(), 1.0, -1.0)
										.add(createDayTypesCheckBoxes(), 1.0, 1.0)
										.build(),
								-1.0,
								1.0
						).add(createDaysCheckBoxes(), 1.0, 1.0).margins(3).build()
		);

	}

	@Override
	public void setValue(Integer value) {
		for (Map.Entry<Integer, CheckBox> e : checkBoxes.entrySet()) {
			// Each box is ticked when its bit is set, e.g. 16842752 = 2^16 + 2^24 ticks "пн." and
			// "Обычный"; all flags are at most 2^29, so the masked result stays positive.
			e.getValue().setValue((value & e.getKey()) > 0);
		}
	}

	@Override
	public Integer getValue() {
		// Starts from zero and ORs in the bit of every ticked box, so with nothing ticked the
		// result is 0.
		Integer value = 0;
		for (Map.Entry<Integer, CheckBox> e : checkBoxes.entrySet()) {
			if (e.getValue().getValue())
				value |= e.getKey();
		}
		return value;
	}

	private Widget createDayKindsCheckBoxes() {
		return WidgetWrapUtil.wrapFieldSet("Виды дней",
				WidgetWrapUtil.wrapVerticalPanel(
						addCheckBox("Отработанные", KIND_USED),
						addCheckBox("Неотработанные", TYPE_NOT_USED)
				));
	}

	private Widget createDayTypesCheckBoxes() {
		return WidgetWrapUtil.wrapFieldSet("Типы дней",
				WidgetWrapUtil.wrapVerticalPanel(
						addCheckBox("Обычный", TYPE_SIMPLE),
						addCheckBox("Праздничный", TYPE_HOLIDAY),
						addCheckBox("Выходной", TYPE_DAY_OFF),
						addCheckBox("Предпраздничный", TYPE_PRE_HOLIDAY)
				));
	}

	private FieldSet createDaysCheckBoxes() {
		return WidgetWrapUtil.wrapFieldSet("Дни недели",
				WidgetWrapUtil.wrapVerticalPanel(
						addCheckBox("пн.", DAY_MON),
						addCheckBox("вт.", DAY_TUE),
						addCheckBox("ср.", DAY_WED),
						addCheckBox("чт.", DAY_THU),
						addCheckBox("пт.", DAY_FRI),
						addCheckBox("сб.", DAY_SAT),
						addCheckBox("вс.", DAY_SUN)
				));
	}

	private Widget addCheckBox(String name, int bitPosition) {
		CheckBox checkBox = new CheckBox();
		checkBox.setBoxLabel(name);
		// Registration here is what makes the box take part in setValue and getValue.
		checkBoxes.put(bitPosition, checkBox);
		return checkBox;
	}

}
