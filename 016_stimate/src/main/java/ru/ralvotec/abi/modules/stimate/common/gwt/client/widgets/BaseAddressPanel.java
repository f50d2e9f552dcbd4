package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.TextArea;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.address.model.KladrEditResult;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.AddressService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.AddressServiceAsync;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.AddressValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Адресная панель
 */
public abstract class BaseAddressPanel extends CompositeLayout implements DetailView, SelectableView.IsSelectableView {

    protected static final AddressServiceAsync addressRpc = AddressService.Async;
    private static final List<String> KLADR_FIELDS = Arrays.asList("region", "district", "city", "community", "street", "house");
    /**
     * Таблица параметров
     */
    protected final SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;

    protected VerticalLayoutContainer container;
    protected boolean dirty;

    private final TreeStore<StimateFieldProperty> treeStore;
    private final TextArea textArea;
    private AddressValues addressValues = new AddressValues();
    protected final AsyncCallback<AddressValues> defaultSetAddressCallback = new ClientAsyncCallback<AddressValues>(this) {
        @Override
        protected void success(AddressValues result) {
            setAddressValues(result);
        }
    };

    /**
     * Конструктор класса. Создает {@link TextArea} для вывода значения
     * {@link AddressValue#getCaption()} и таблицу параметров адреса.
     */
    public BaseAddressPanel() {
        container = new VerticalLayoutContainer();
        propertiesGrid = createPropertiesGrid();
        treeStore = propertiesGrid.getTreeStore();
        textArea = new TextArea();
        textArea.setPixelSize(300, 20);
        textArea.setReadOnly(true);
        container.add(textArea, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.add(propertiesGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        initWidget(container);
    }

    /**
     * Очищает текстовую панель и адресную панель.
     * @see DetailView#clearData()
     */
    @Override
    public void clearData() {
        // Only the id is reset. The rest of the held AddressValues object is kept until the next
        // setAddressValues.
        setCaption(null);
        addressValues.setId(null);
        clearStore();
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        // Loading starts before the view is returned, so the selection reflects whatever has
        // arrived when getSelection is called.
        loadData(dialogMetadata.asString("ObjRef"));
        return new SelectableView() {
            @Override
            public Widget asWidget() {
                return BaseAddressPanel.this.asWidget();
            }

            @Override
            public RefBookSelectDialog.SelectionResult getSelection() {
                return new RefBookSelectDialog.SelectionResult(new RecordValue(getAddressId(), getCaption()));
            }

            @Override
            public Size getSize() {
                return new Size(500, 400);
            }
        };
    }

    /**
     * Возвращает ID текущего адреса
     * @return ID текущего адреса.
     */
    public String getAddressId() {
        return addressValues.getId();
    }

    /**
     * Возвращает текст в текстовом поле на форме.
     * @return Текст запись.
     */
    public String getCaption() {
        return textArea.getCurrentValue();
    }

    /**
     * Возвращает идентификатор группы, по умолчанию {@code null}
     * @return {@code null}
     */
    public String getGroupId() {
        return null;
    }

    /**
     * Возвращает признак наличия изменений на форме
     * @return Признак наличия изменений.
     * @see DetailView#isDirty()
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Возвращает признак редактирования.
     * Если таблица недоступна для редактирования, то {@code false}.
     * @return {@code true} - таблица доступна для редактирования, {@code false} - в противном случае.
     * @see DetailView#isEditable()
     */
    @Override
    public boolean isEditable() {
        return !propertiesGrid.isReadOnly();
    }

    /**
     * Выполняет засветку адреса по его идентификатору, запись которого передана в параметре.
     * @param masterRecord запись, содержащая идентификатор адреса
     * @see DetailView#loadData(Record)
     */
    @Override
    public void loadData(Record masterRecord) {
        loadData(masterRecord.getRecordId());
        // dirty is reset right after the load request, before async data arrives, so edits made
        // before the response are not flagged.
        dirty = false;
    }

    /**
     * Загружает данные в таблицу параметров по ID записи.
     * @param recordId Идентификатор записи
     * @see DetailView#loadData(Record)
     */
    public abstract void loadData(String recordId);

    /**
     * Устанавливает признак наличия изменений в {@code true}
     * @see DetailView#markDirty()
     */
    @Override
    public void markDirty() {
        dirty = true;
    }

    /**
     * Устанавливает признак редактирования для таблицы параметров.
     * @param editable {@code true} - таблица доступна для редактирования, {@code false} - в противном случае.
     * @see DetailView#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean editable) {
        propertiesGrid.setReadOnly(!editable);
    }

    /**
     * Определяет признак ленивой загрузки, переопределенный метод класса {@link DetailView#supportLazyLoad()}
     *
     * @return {@code true} - используется ленивая загрузка данных, {@code false} - в противном случае.
     * @see DetailView#supportLazyLoad()
     */
    @Override
    public boolean supportLazyLoad() {
        return true;
    }

    /**
     * Метод-заглушка.
     * <p>
     * Может быть переопределен при необходимости.
     * </p>
     * @param newAddressId Идентификатор адреса
     */
    protected void detectNewAddress(String newAddressId) {  }

    /**
     * Устанавливает параметры адреса.
     * @param addressValues Значение адреса {@link AddressValues}
     */
    protected void setAddressValues(AddressValues addressValues) {
        this.addressValues = addressValues;

        // Every value is nulled before the new ones are written, so fields missing from the new
        // address show empty rather than stale.
        clearStore();
        setCaption(addressValues.getCaption());
        setBulkType(addressValues);

        for (AddressValue v : addressValues.getValues()) {
            setFields(v);
        }

        propertiesGrid.getView().refresh(false);
        // Unmasks the panel, which stays masked until values arrive.
        Mask.unmask(BaseAddressPanel.this);
    }

    /**
     * Очищает адресную панель.
     */
    private void clearStore() {
        for (StimateFieldProperty sfp : treeStore.getAll()) {
            sfp.setValue(null);
            treeStore.update(sfp);
        }
    }

    /**
     * Создает таблицу параметров адреса.
     * @return Таблица параметров адреса
     */
    private SimpleStimatePropertiesGrid<StimateFieldProperty> createPropertiesGrid() {
        SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(
            PropertyGridHelper.createPropertyStore(), null) {
            private boolean useKladr;

            @Override
            protected PropertyFieldCell createFieldCell(StimateFieldProperty prop) {
                PropertyFieldCell cell = super.createFieldCell(prop);
                String fieldName = prop.getMetadata().getFieldName();
                // A non-zero deep flags the proxy for hierarchical lookup.
                cell.setValuesRpcProxy(new AddressValuesRpcProxy(fieldName, prop.getMetadata().getDeep() != 0));
                // useKladr is set only once metadata has loaded, so cells created before that
                // never get the KLADR dialog.
                if (useKladr && KLADR_FIELDS.contains(prop.getMetadata().getId())) {
                    setupKladrDialog(prop, cell);
                }
                return cell;
            }

            @Override
            protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
                final AsyncCallback<Void> callback) {
                addressRpc.getParamPanelMetadata(new BaseAsyncCallback<AddressMetadata>(this) {
                    @Override
                    protected void success(AddressMetadata result) {
                        useKladr = result.isUseKladr();
                        PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
                        callback.onSuccess(null);
                    }
                });
            }

            @Override
            protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState,
                Integer listIndex, boolean textChanged, final AsyncCallback<RecordValueFiltered> callback) {
                StimateFieldMetadata meta = fp.getMetadata();
                // With no address yet, "0" is sent as the current id. The result's getCurrent then
                // becomes the address id.
                String current = addressValues.getId() == null ? "0" : addressValues.getId();
                boolean isShort = meta.getId().contains("short");
                boolean isCode = meta.getId().contains("code");
                final String fieldName = meta.getFieldName();
                String groupId = getGroupId() == null ? "0" : getGroupId();
                String value = SafeUtils.safeGet(text, "");
                addressRpc.setParamProperty("-1", fieldName, value, current, isShort, isCode, groupId,
                    new BaseAsyncCallback<AddressValue>(this) {
                    @Override
                    public void success(AddressValue result) {
                        setCaption(result.getCaption());
                        // This must be read before setId below, otherwise a first edit would never
                        // be seen as a new address and detectNewAddress would not fire.
                        final boolean isNewAddress = addressValues.getId() == null;
                        addressValues.setId(result.getCurrent());
                        result.setFieldName(fieldName);
                        // For a "short" or "code" field the server puts that part in getValue. It
                        // is moved into shortName or code, and the main text is taken from the
                        // field with the same key so setFields keeps it.
                        if (isShort) {
                            final StimateFieldProperty field = treeStore.findModelWithKey(fieldName);
                            result.setShortName(result.getValue());
                            // When the field holds no value yet, the main text stays empty.
                            result.setValue(field.getValue() == null ? null : field.getValue().getText());
                        }
                        if (isCode) {
                            final StimateFieldProperty field = treeStore.findModelWithKey(fieldName);
                            result.setCode(result.getValue());
                            result.setValue(field.getValue() == null ? null : field.getValue().getText());
                        }
                        setFields(result);
                        if (isNewAddress) {
                            detectNewAddress(result.getCurrent());
                        }
                        // The grid is handed an empty filtered value. The real values have already
                        // been written by setFields.
                        callback.onSuccess(new RecordValueFiltered());
                    }
                });
            }
        };
        // reload triggers loadPropertyStore, which uses the addressRpc static field and the
        // useKladr field of the anonymous class.
        propertiesGrid.reload();
        return propertiesGrid;
    }

    /**
     * Выполняет настройку диалога кладровских значений для поля {@link StimateFieldProperty}.
     * @param prop Поле, для которого выполняется настройка
     * @param cell Ячейка редактирования поля {@link PropertyFieldCell}
     */
    protected void setupKladrDialog(final StimateFieldProperty prop, final PropertyFieldCell cell) {
        cell.setTwinTriggerClickHandler(new StimateFieldCell.TwinTriggerClickHandler() {
            @Override
            public void handle(Cell.Context context, RecordValue value, final Consumer<RecordValue> callback) {
                // "0" stands in for an address that has no id yet, matching setPropertyValue.
                final String current = addressValues.getId() == null ? "0" : addressValues.getId();
                Integer dataType = cell.getMetadata().getDataType();
                // Fails fast, before any RPC, when the cell metadata has no data type.
                Preconditions.checkNotNull(dataType, "Cannot edit KLADR field! DataType is not setted.");
                addressRpc.editKladr(current, dataType, cell.getMetadata().getFieldName(),
                    new StimateAsyncResponseCallback<KladrEditResult>() {
                    @Override
                    protected void success(StimateAsyncResponse<KladrEditResult> response) {
                        onKladrEditingResult(prop, callback, response);
                    }
                });
            }
        });
    }

    /**
     * Набор действий, выполняемых при редактировании КЛАДРа.
     * @param prop Поле, для которого выполняется настройка диалога КЛАДРа
     * @param callback Callback для установки возвращаемого значения
     * @param response Результат редактирования КЛАДРа {@link StimateAsyncResponse}
     */
    private void onKladrEditingResult(StimateFieldProperty prop, Consumer<RecordValue> callback,
        StimateAsyncResponse<KladrEditResult> response) {
        KladrEditResult result = response.getResult();
        // Nothing is written when the dialog reports no edit.
        if (result.isEdited()) {
            for (KladrEditResult.KladrField field : result.getFields()) {
                // Keys in the store are lower-case field names. Any field the dialog returns must
                // exist in the panel or the check throws.
                StimateFieldProperty sfp = treeStore.findModelWithKey(field.getName().toLowerCase());
                Preconditions.checkNotNull(sfp, "Не найдено поле " + field.getName().toLowerCase() + " в адресной панели");
                for (KladrEditResult.KladrFieldDetail detail : field.getDetails()) {
                    StimateFieldProperty setted = setPropertyValueByKladrFieldDetail(sfp, detail);
                    if (setted != null) {
                        // The edited cell's own value goes back through the editor callback so the
                        // editor closes with it. Every other touched field is saved through the
                        // grid.
                        if (Objects.equals(treeStore.getKeyProvider().getKey(setted), treeStore.getKeyProvider().getKey(prop))) {
                            callback.accept(setted.getValue());
                        } else {
                            propertiesGrid.saveProperty(setted);
                        }
                    }
                }
            }
        }
    }

    /**
     * Устанавливает значение для поля в зависимости от организации адреса.
     * @param sfp Поле, для которого выполняется настройка
     * @param detail Данные диалога кладровских значений {@link KladrEditResult.KladrFieldDetail}
     * @return Объект поля, для которого было выполнено редактирование значения
     */
    private StimateFieldProperty setPropertyValueByKladrFieldDetail(StimateFieldProperty sfp, KladrEditResult.KladrFieldDetail detail) {
        // Searches depth first for the node whose header equals the detail name and returns the
        // first match. The value is stored with id "0" because the dialog supplies text only.
        if (sfp.getMetadata().getHeader().equals(detail.getName())) {
            sfp.setValue(new RecordValue("0", detail.getValue()));
            return sfp;
        }
        for (StimateFieldProperty child : propertiesGrid.getTreeStore().getChildren(sfp)) {
            StimateFieldProperty setted = setPropertyValueByKladrFieldDetail(child, detail);
            if (setted != null) {
                return setted;
            }
        }
        return null;
    }

    /**
     * Устанавливает значение для признака, обозначающего для адреса признак здания, КОРПУСА, СТРОЕНИЯ, СООРУЖЕНИЯ, ВЛАДЕНИЯ...
     * @param values Набор значений адресной панели {@link AddressValues}
     */
    private void setBulkType(AddressValues values) {
        String bulkType = "";
        for (AddressValue v : values.getValues()) {
            // If several entries are named bulkType, the last one wins.
            if (v.getFieldName().equals("bulkType")) {
                bulkType = v.getValue();
            }
        }
        if (!Strings.isNullOrEmpty(bulkType)) {
            StimateFieldProperty field = treeStore.findModelWithKey("bulktype");
            if (field != null) {
                // The header is the text before the first "="; with no "=" or with "=" at position
                // 0 the whole string is used. For example, "Корпус=2" gives header "Корпус".
                int ind = bulkType.indexOf("=");
                field.getMetadata().setHeader(bulkType.substring(0, ind > 0 ? ind : bulkType.length()));
                treeStore.update(field);
            }
        }
    }

    /**
     * Устанавливает значение в текстовую области, расположенную на форме.
     * @param caption Текстовое значение, которое нужно установить.
     */
    private void setCaption(String caption) {
        textArea.setValue(caption);
    }

    /**
     * Устанавливает значение текстового хранилища {@link TreeStore}.
     * @param fieldName Наименование поля
     * @param id ID значения поля
     * @param value Значение поля
     */
    private void setField(String fieldName, String id, String value) {
        // Unknown field names are ignored silently.
        StimateFieldProperty field = treeStore.findModelWithKey(fieldName);
        if (field != null) {
            field.setValue(new RecordValue(id, value));
            treeStore.update(field);
        }
    }

    /**
     * Устанавливает значения атрибутов в текстовом хранилище по значению {@link AddressValue}.
     * @param v Значение поля из БД адреса {@link AddressValue}
     * @see BaseAddressPanel#setField(String, String, String)
     */
    private void setFields(AddressValue v) {
        // Keys are lower-cased to match store keys. Short name and code go to companion fields
        // with the suffixes "_short" and "_code", and share the main value's id.
        setField(v.getFieldName().toLowerCase(), v.getId(), v.getValue());
        if (v.getShortName() != null) {
            setField(v.getFieldName().toLowerCase() + "_short", v.getId(), v.getShortName());
        }
        if (v.getCode() != null) {
            setField(v.getFieldName().toLowerCase() + "_code", v.getId(), v.getCode());
        }
    }
}
