/*
 * Shows an employee's photo and five personal fields (surname, first name, patronymic, birth date,
 * sex) in one vertical column, and passes each user edit to the abstract saveValue. The
 * constructor builds the field widgets from the grid column metadata of the record set context.
 * updateData then loads a Record into those fields and fetches the photo asynchronously through
 * SalaryRpc. The shared ignoreSetValue flag separates setValue calls made by the code while
 * building or filling the fields from edits made by the user, and only user edits reach saveValue.
 * The record field also lets a late photo reply be discarded once another record has been loaded.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.widgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * Данные о сотруднике
 */
@SuppressWarnings("Convert2Lambda")
public abstract class PersonalInfo extends VerticalLayoutContainer {
	/**
	 * Used both as the image's alt text and as the placeholder label shown when there is no photo
	 * URL.
	 */
	private static final String PHOTO_NOT_EXIST = "Фото отсутствует";
	/** фамилия */
	private static final String surname = "SurName";
	/** имя */
	private static final String name = "FirstName";
	/** отчество */
	private static final String patronymic = "Patronymic";
	/** пол */
	private static final String sex = "Sex";
	/** дата рождения */
	private static final String dateOfBirth = "BirthDate";
	/**
	 * Width given to the whole column in the constructor and reported by getMinSize.
	 */
	private static final int MIN_SIZE = 110;
	/**
	 * Bit 0 of the record's Options value; when it is set, fillFields makes the three name fields
	 * read-only.
	 */
	private static final int LOCK_BITMASK = 1;
	private String module;

	/**
	 * Column metadata keyed by field name, filled once in the constructor from the context's grid
	 * columns.
	 */
	private final FastMap<ColumnMetadata> columnMetadataMap = new FastMap<>();
	/**
	 * Record currently shown, or null; the photo callback compares it by identity to drop replies
	 * that belong to a record since replaced.
	 */
	private Record record;
	/** признак того что при работе с полями, надо игнорировать методы генерации событий (типа setValue) */
	private boolean ignoreSetValue;
	/**
	 * True while imageLayout shows an image rather than the placeholder; only setPersonPhoto
	 * changes it.
	 */
	private boolean hasPhoto = false;

	/**
	 * Holds one child at a time, either the photo or the placeholder label, because setPersonPhoto
	 * clears it before adding.
	 */
	private VerticalLayoutContainer imageLayout;

	// поля данных
	private RecordSetField surnameField;
	private RecordSetField nameField;
	private RecordSetField patronymicField;
	private RecordSetField dateOfBirthField;
	private RecordSetField sexField;

	/**
	 * Конструктор
	 * 
	 * @param recordSetContext контекст для полей
	 */
	public PersonalInfo(String module, RecordSetContext<RefBookMetadata> recordSetContext) {
		this.module = module;
		setWidth(MIN_SIZE);

		// The lookup must be filled before createStimateField is called below, since every field
		// is built from metadata found here by field name.
		for (ColumnMetadata cm : recordSetContext.getTableMetadata().getGrid().getColumns()) {
			columnMetadataMap.put(cm.getFieldName(), cm);
		}

		imageLayout = new VerticalLayoutContainer();
		// The menu is built here while hasPhoto is still false, so its clear item starts disabled.
		imageLayout.setContextMenu(createPhotoMenu());

		imageLayout.setWidth(100);
		imageLayout.setHeight(130);

		imageLayout.setBorders(true);

		setPersonPhoto(null);


		// -1 for both sizes keeps the image box at its own 100x130 size.
		VerticalLayoutData ivld = new VerticalLayoutData(-1, -1);
		ivld.setMargins(new Margins(3, 0, 3, 5));

		add(imageLayout, ivld);

		// A width of 1 stretches each field across the whole column, and -1 keeps its natural
		// height.
		VerticalLayoutData vld = new VerticalLayoutData(1, -1);
		vld.setMargins(new Margins(0, 0, 2, 0));

		// Raised during field creation so that no setValue issued while building a field is passed
		// to saveValue.
		ignoreSetValue = true;

		surnameField = createStimateField(getColumnMetadata(surname));
		nameField = createStimateField(getColumnMetadata(name));
		patronymicField = createStimateField(getColumnMetadata(patronymic));
		dateOfBirthField = createStimateField(getColumnMetadata(dateOfBirth));
		sexField = createStimateField(getColumnMetadata(sex));

		ignoreSetValue = false;

		add(surnameField, vld);
		add(nameField, vld);
		add(patronymicField, vld);

		add(new HTML("<hr>"));
		add(createLabel("Дата рождения"), vld);
		add(dateOfBirthField, vld);

		add(new HTML("<hr>"));
		add(createLabel("Пол"), vld);
		add(sexField, vld);
		add(new HTML("<hr>"));
	}

	public int getMinSize() {
		return MIN_SIZE;
	}

	// сохранение измененного значения поля
	public abstract void saveValue(RecordValue newValue, StimateFieldMetadata metadata);

	/**
	 * Passing null clears the fields and shows the placeholder without any server call. A non-null
	 * record fills the fields and sends a photo request. Its reply may arrive after ignoreSetValue
	 * is cleared, which is harmless because setPersonPhoto makes no setValue calls.
	 */
	public void updateData(Record record) {
		// установим флаг для того чтобы игноривать события
		ignoreSetValue = true;

		// The flag stays set through clearing and filling, so these programmatic setValue calls
		// are not saved back. It is cleared once the fields are filled.
		this.record = record;
		clearFields();
		// заполняем поля
		if (record != null) {
			fillFields();
			// The callback keeps the record argument, so if another record is loaded before the
			// reply arrives, the identity check drops the old photo. A null result shows the
			// placeholder.
			SalaryRpc.Async.getPhoto(module, record.getRecordId(), new ClientAsyncCallback<DeferredFileInfo>(this) {
				@Override
				protected void success(DeferredFileInfo result) {
					if (PersonalInfo.this.record != record) {
						return;
					}
					setPersonPhoto(result != null ? DeferredFilesUtils.getUrl(result.getId()) : null);
				}
			});
		} else {
			setPersonPhoto(null);
		}
		ignoreSetValue = false;
	}

	/**
	 * Очистить поля
	 */
	private void clearFields() {
		surnameField.clear();
		nameField.clear();
		patronymicField.clear();
		dateOfBirthField.clear();
		sexField.clear();
	}

	private Label createLabel(String text) {
		Label label = new Label(text);
		label.addStyleName(AbiCommonResources.CSS.fontSmall());
		return label;
	}

	/**
	 * Создать контекстное меню для изображения
	 * 
	 * @return контекстное меню
	 */
	@SuppressWarnings("unused")
	private AbiMenu createPhotoMenu() {
		final MenuItem loadNewImageMenuItem = new MenuItem("Загрузить фотографию");
		final MenuItem deleteImageMenuItem = new MenuItem("Очистить");

		final AbiMenu imageMenu = new AbiMenu();
		imageMenu.add(loadNewImageMenuItem);
		imageMenu.add(deleteImageMenuItem);
		imageMenu.addSelectionHandler(event -> {
			if (loadNewImageMenuItem == event.getSelectedItem()) {
				final UploadFileDialog uploadFileDialog = new UploadFileDialog();
				uploadFileDialog.addDialogHideHandler(event1 -> {
					UploadFileDialog source = (UploadFileDialog) event1.getSource();
					Window.alert("FileName=" + source.getFileName() + ", deferredId=" + source.getDeferredId());
				});

				uploadFileDialog.show();
			} else if (deleteImageMenuItem == event.getSelectedItem()) {
			}
		});

		deleteImageMenuItem.setEnabled(hasPhoto);

		return imageMenu;
	}

	/**
	 * Each setValue on the returned field also sends the value and the cell metadata to saveValue
	 * unless ignoreSetValue is raised. The super call runs first, so the field shows the value
	 * even when saving is suppressed.
	 */
	private RecordSetField createStimateField(final ColumnMetadata cmd) {
		return new RecordSetField(cmd) {
			public void setValue(RecordValue newValue, boolean fireEvents, boolean redraw) {
				super.setValue(newValue, fireEvents, redraw);
				if (!ignoreSetValue) {
					saveValue(newValue, getCell().getMetadata());
				}
			}
		};
	}

	/**
	 * Needs a non-null record; each field gets its value and also the whole record through its
	 * cell.
	 */
	private void fillFields() {
		surnameField.setValue(record.get(surname));
		surnameField.getCell().setRecord(record);
		nameField.setValue(record.get(name));
		nameField.getCell().setRecord(record);
		patronymicField.setValue(record.get(patronymic));
		patronymicField.getCell().setRecord(record);
		dateOfBirthField.setValue(record.get(dateOfBirth));
		dateOfBirthField.getCell().setRecord(record);
		sexField.setValue(record.get(sex));
		sexField.getCell().setRecord(record);
		// Options is read as an integer, falling back to 0 when the text cannot be parsed, which
		// leaves the fields editable. Example: "3" gives 3 & 1 = 1, so the fields are locked; "2"
		// gives 2 & 1 = 0, so they are editable. Birth date and sex stay as they are.
		int options = Util.parseInt(record.getText("Options"), 0);
		boolean unlocked = (options & LOCK_BITMASK) <= 0;
		surnameField.setEditable(unlocked);
		nameField.setEditable(unlocked);
		patronymicField.setEditable(unlocked);
	}

	/**
	 * Returns null when the grid has no column with this field name.
	 */
	private ColumnMetadata getColumnMetadata(String fieldname) {
		return columnMetadataMap.get(fieldname);
	}

	/**
	 * hasPhoto follows whether url is null. A 90x120 image with a 4px margin fits inside the
	 * 100x130 bordered box, and the placeholder is padded 50px from the top to sit near its
	 * middle.
	 */
	private void setPersonPhoto(String url) {
		hasPhoto = url != null;
		if (url != null) {
			Image image = new Image();
			image.setSize("90px", "120px");
			image.setAltText(PHOTO_NOT_EXIST);
			image.getElement().<XElement>cast().setMargins(new Margins(4));
			image.setUrl(url);
			imageLayout.clear();
			imageLayout.add(image, new VerticalLayoutData(-1, -1));
		} else {
			imageLayout.clear();
			Label label = new Label(PHOTO_NOT_EXIST);
			label.getElement().getStyle().setFontSize(12, Style.Unit.PX);
			label.getElement().getStyle().setPaddingTop(50, Style.Unit.PX);
			imageLayout.add(label, new VerticalLayoutData(-1, 1));
		}
	}
}
