/*
 * Modal dialog for one timesheet calendar day: the user picks a day type and a weekday from two
 * combo boxes, and can expand a hidden section to edit the day's name and an annual-repeat flag.
 * The constructor decodes the day's mask into the two combo selections by masking it with
 * dayTypeBits and dayOfWeekBits and looking the result up in the matching TreeMap. getNewSettings
 * rebuilds a fresh day object by ORing the two selected keys back into a mask and copying the day
 * and number from the original. The clickable label flips the expanded flag, which drives field
 * visibility, label arrows and dialog height together.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;

/*
* КОММЕНТАРИЙ: 
* класс диалогового окна настройки календаря табеля
*/
public class TimeSheetDaySettingsDialog extends Dialog {

	private static final String EXPAND_LABEL_TEXT = "Наименование выбранного дня";
	/**
	 * Keys are single type bits ordered ascending, which the ceilingEntry lookup in the
	 * constructor relies on.
	 */
	private static final TreeMap<Integer, String> dayTypes = new TreeMap<Integer, String>();
	private static final TreeMap<Integer, String> dayOfWeek;
	/**
	 * The powers are distinct, so the sum equals their OR: 2^24 to 2^27, i.e. 251658240.
	 */
	private static final int dayTypeBits = (int) (Math.pow(2, 24) + Math.pow(2, 25) + Math.pow(2, 26) + Math.pow(2, 27));
	/**
	 * Bits 16 to 22 added together, 2^23 - 2^16 = 8323072.
	 */
	private static final int dayOfWeekBits = (int) (Math.pow(2, 16) + Math.pow(2, 17) + Math.pow(2, 18) + Math.pow(2, 19) +
			Math.pow(2, 20) + Math.pow(2, 21) + Math.pow(2, 22));

	static {
		dayTypes.put((int) Math.pow(2, 24), "Рабочий");
		dayTypes.put((int) Math.pow(2, 25), "Праздничный");
		dayTypes.put((int) Math.pow(2, 26), "Выходной");
		dayTypes.put((int) Math.pow(2, 27), "Короткий");

		dayOfWeek = new TreeMap<Integer, String>();
		// Key 0 stands for a mask with no weekday bit, so such a day still gets a combo entry.
		dayOfWeek.put(0, "<по-умолчанию>");
		dayOfWeek.put((int) Math.pow(2, 16), "Понедельник");
		dayOfWeek.put((int) Math.pow(2, 17), "Вторник");
		dayOfWeek.put((int) Math.pow(2, 18), "Среда");
		dayOfWeek.put((int) Math.pow(2, 19), "Четверг");
		dayOfWeek.put((int) Math.pow(2, 20), "Пятница");
		dayOfWeek.put((int) Math.pow(2, 21), "Суббота");
		dayOfWeek.put((int) Math.pow(2, 22), "Воскресенье");
	}

	private final TimesheetCalendarMetadata.TimesheetCalendarDay daySettings;
	private final ComboBox<Map.Entry<Integer, String>> typeComboBox;
	private final ComboBox<Map.Entry<Integer, String>> dayOfWeekComboBox;
	private final TextField nameTextField;
	private final CheckBox copyEveryYearCheckBox;
	private final Label expandLabel;
	private boolean expanded = false;
	/**
	 * Not final because it is built after the expand label, whose click handler reads it only when
	 * clicked, by which time it is set.
	 */
	private VerticalLayoutContainer vlc;

	/*
	* КОММЕНТАРИЙ: 
	* инициализация виджета
	*/
	public TimeSheetDaySettingsDialog(TimesheetCalendarMetadata.TimesheetCalendarDay day, String month, String year) {
		setWidth(360);
		setHeight(125);
		setClosable(true);
		setResizable(false);
		setModal(true);
		setHideOnButtonClick(true);
		// Heading joins day, month and year with dots, then the day's name after a space when that
		// name is non-empty.
		setHeadingText(day.getDay() + "." + month + "." + year +
				(Strings.isNullOrEmpty(day.getName()) ? "" : " " + day.getName()));

		daySettings = day;

		typeComboBox = createComboBox(dayTypes.entrySet());
		copyEveryYearCheckBox = createCopyEveryYearCheckBox();
		dayOfWeekComboBox = createComboBox(dayOfWeek.entrySet());
		nameTextField = createNameTextField();
		expandLabel = createExpandLabel();
		updateExpandLabelText();

		// The name field and checkbox start hidden, since expanded begins false.
		nameTextField.setVisible(expanded);
		copyEveryYearCheckBox.setVisible(expanded);

		setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);

		nameTextField.setValue(day.getName());
		copyEveryYearCheckBox.setValue(day.isAnnual());
		// A single type bit matches its own key, e.g. a mask holding 2^25 selects "Праздничный"; a
		// mask with no type bit gives 0, whose ceiling is the first key 2^24, "Рабочий".
		typeComboBox.setValue(dayTypes.ceilingEntry(day.getMask() & dayTypeBits));
		// With no weekday bit the lookup is ceilingEntry(0), which hits the 0 key and selects
		// "<по-умолчанию>".
		dayOfWeekComboBox.setValue(dayOfWeek.ceilingEntry(day.getMask() & dayOfWeekBits));

		HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
		hlc.add(createStyledFieldLabel(typeComboBox, "Тип дня"),
				new HorizontalLayoutContainer.HorizontalLayoutData(.5, 1));
		hlc.add(createStyledFieldLabel(dayOfWeekComboBox, "День недели"),
				new HorizontalLayoutContainer.HorizontalLayoutData(.5, 1));

		vlc = new VerticalLayoutContainer();
		vlc.add(hlc, new VerticalLayoutContainer.VerticalLayoutData(1, 50));
		vlc.add(expandLabel, new VerticalLayoutContainer.VerticalLayoutData(1, 25));
		vlc.add(nameTextField, new VerticalLayoutContainer.VerticalLayoutData(1, 25));
		vlc.add(copyEveryYearCheckBox, new VerticalLayoutContainer.VerticalLayoutData(1, 30));
		// Auto height lets the container follow its visible children when the optional rows are
		// toggled.
		vlc.setHeight("auto");

		setWidget(vlc);
	}

	/*
	* КОММЕНТАРИЙ: 
	* возвращает новые настройки дня
	*/
	public TimesheetCalendarMetadata.TimesheetCalendarDay getNewSettings() {
		TimesheetCalendarMetadata.TimesheetCalendarDay newDaySettings =
				new TimesheetCalendarMetadata.TimesheetCalendarDay();
		// The mask is rebuilt only from the two selected keys, e.g. "Выходной" with "Суббота"
		// gives 2^26 | 2^21 = 69206016; the default weekday adds 0, and other bits of the original
		// mask are not carried over.
		newDaySettings.setMask(typeComboBox.getValue().getKey() | dayOfWeekComboBox.getValue().getKey());
		newDaySettings.setAnnual(copyEveryYearCheckBox.getValue());
		newDaySettings.setName(nameTextField.getValue());
		// Day and number come from the day passed to the constructor, since the dialog has no
		// fields for them.
		newDaySettings.setDay(daySettings.getDay());
		newDaySettings.setNumber(daySettings.getNumber());
		return newDaySettings;
	}

	/*
	* КОММЕНТАРИЙ: 
	* создает ComboBox
	*/
	private ComboBox<Map.Entry<Integer, String>> createComboBox(Collection<Map.Entry<Integer, String>> items) {
		ComboBox<Map.Entry<Integer, String>> comboBox = new ComboBox<Map.Entry<Integer, String>>(
				new ListStore<Map.Entry<Integer, String>>(new ModelKeyProvider<Map.Entry<Integer, String>>() {
					@Override
					public String getKey(Map.Entry<Integer, String> item) {
						// The label text doubles as the store key; labels within each map are
						// distinct, so keys do not collide.
						return item.getValue();
					}
				}),
				new LabelProvider<Map.Entry<Integer, String>>() {
					@Override
					public String getLabel(Map.Entry<Integer, String> item) {
						return item.getValue();
					}
				});
		comboBox.getStore().addAll(items);
		// With editing off and blanks disallowed, a value can come only from the store entries.
		comboBox.setAllowBlank(false);
		comboBox.setEditable(false);
		// ALL makes the trigger list every store entry rather than a filtered subset.
		comboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
		return comboBox;
	}

	/*
	* КОММЕНТАРИЙ: 
	* создание флажка дублирования настроек каждый год
	*/
	private CheckBox createCopyEveryYearCheckBox() {
		CheckBox checkBox = new CheckBox();
		checkBox.setBoxLabel("Дублировать настройки ежегодно");
		return checkBox;
	}

	/*
	* КОММЕНТАРИЙ: 
	* создание метки
	*/
	private Label createExpandLabel() {
		Label label = new Label();
		label.getElement().getStyle().setCursor(Style.Cursor.POINTER);
		label.getElement().getStyle().setColor("#0000EE");
		label.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// One flag drives the arrow text, the visibility of both optional fields and the
				// dialog height, so they stay in step.
				expanded = !expanded;
				updateExpandLabelText();
				nameTextField.setVisible(expanded);
				copyEveryYearCheckBox.setVisible(expanded);
				// Re-layout after the visibility change so the hidden rows stop taking space,
				// before the height is adjusted.
				vlc.forceLayout();
				// 180 leaves room for the name field and checkbox; 125 matches the collapsed
				// height set in the constructor.
				setHeight(expanded ? 180 : 125);
			}
		});
		return label;
	}

	/*
	* КОММЕНТАРИЙ: 
	* создание текстового поля с полем ввода
	*/
	private TextField createNameTextField() {
		return new TextField();
	}

	/*
	* КОММЕНТАРИЙ: 
	* константное форматирование лейбла
	*/
	private FieldLabel createStyledFieldLabel(IsWidget widget, String label) {
		FieldLabel fielLabel = new FieldLabel(widget, label);
		fielLabel.setLabelSeparator("");
		fielLabel.setLabelAlign(FormPanel.LabelAlign.TOP);
		return fielLabel;
	}

	/*
	* КОММЕНТАРИЙ: 
	* текст лейбла с указанием статуса
	*/
	private void updateExpandLabelText() {
		// Shows ">>" while the optional fields are visible and "<<" while they are hidden.
		expandLabel.setText(EXPAND_LABEL_TEXT + " " + (expanded ? ">>" : "<<"));
	}
}
