/*
 * Converts entities to grid records and back, using per-class entity and grid metadata from
 * EntityMetadataProvider. On the way out, convertToRecord walks the grid columns in order and
 * builds one RecordValue per column. For each column it either uses a property value adapter bean
 * fetched from the Spring ApplicationContext or falls back to built-in handling keyed on the
 * column editor's edit-style bits. On the way in, convertToEntity pairs each attribute name with
 * the record data at the same index and writes it through a BeanWrapper, again preferring an
 * adapter and otherwise dispatching on the edit style. Select columns take their option lists from
 * the column metadata or from a RecordValuesDatasource.
 */
package ru.ralvotec.abi.modules.stimate.config.entity.adapters;

import com.google.common.base.Strings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.entity.adapters.property.PropertyValueAdapter;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityConvertingException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception.EntityRpcException;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.service.EntityMetadataProvider;
import ru.ralvotec.abi.modules.stimate.config.service.RecordValuesDatasourceService;
import ru.ralvotec.common.shared.util.EnumUtils;

/**
 * Базовый класс для преобразования сущности в запись и обратно.
 *
 * @param <T> - класс сущности
 */
public abstract class BaseEntityAdapter<T extends Identified> implements EntityAdapter<T> {

    private final static Logger LOGGER = LoggerFactory.getLogger(BaseEntityAdapter.class);

    private final EntityMetadataProvider entityMetadataService;
    /**
     * Queried on every conversion to look up value adapter beans by class, so each adapter is
     * resolved per call rather than held here.
     */
    private final ApplicationContext applicationContext;
    /**
     * Supplies option lists for select columns whose metadata carries no fixed values.
     */
    private final RecordValuesDatasourceService recordValuesDatasourceService;

    public BaseEntityAdapter(EntityMetadataProvider entityMetadataService, ApplicationContext applicationContext, RecordValuesDatasourceService recordValuesDatasourceService) {
        this.entityMetadataService = entityMetadataService;
        this.applicationContext = applicationContext;
        this.recordValuesDatasourceService = recordValuesDatasourceService;
    }

    @Override
    public Record[] convertToRecords(List<T> entities) {
        // The result keeps the list's order and size, and an empty list yields an empty array.
        Record[] records = new Record[entities.size()];

        for (int i = 0; i < entities.size(); i++) {
            T entity = entities.get(i);
            records[i] = convertToRecord(entity);
        }

        return records;
    }


    /**
     * Преобразование сущности в запись.
     *
     * @param entity преобразуемая сущность
     * @return запись
     */
    public Record convertToRecord(T entity) {
        // Metadata is looked up by the entity's runtime class, and the grid columns decide which
        // fields appear in the record and in what order.
        EntityMetadataProvider.EntityMetadata entityMetadata = entityMetadataService.getEntityMetadata(entity.getClass());
        EntitiesGridMetadata gridMetadata = entityMetadataService.getEntityGridMetadata(entity.getClass());

        Record record = new Record();
        record.setTitle(getRecordTitle(entity));

        ColumnMetadata[] columns = gridMetadata.getColumns();
        RecordValue[] data = new RecordValue[columns.length];


        BeanWrapper entityWrapper = new BeanWrapperImpl(entity);
        for (int i = 0; i < columns.length; i++) {
            ColumnMetadata columnMetadata = columns[i];

            RecordValue recordValue = getRecordValue(columnMetadata, entity, entityWrapper, entityMetadata);
            // A null here means no conversion was possible, for example a stateBox column holding
            // something other than a Boolean or a Number, or an adapter that returned null. The
            // whole record then fails.
            if (recordValue == null) {
                throw new EntityRpcException(String.format("Невозможно получить значение для поля %s из сущности %s", columnMetadata.getFieldName(), entity.getClass().getSimpleName()));
            }

            data[i] = recordValue;
        }

        record.setLeaf(false);
        record.setData(data);
        return record;
    }

    /**
     * Получение значения для одной записи.
     *
     * @param columnMetadata  метаданные колонки
     * @param entity          сущность
     * @param entityWrapper   BeanWrapper из сущности
     * @param entityMetadata  метаданные сущности
     * @return значение для одной записи
     * @throws EntityConvertingException при невозможности конвертации
     */
    private RecordValue getRecordValue(ColumnMetadata columnMetadata, T entity, final BeanWrapper entityWrapper, EntityMetadataProvider.EntityMetadata entityMetadata) {
        // The pseudo-column "ID" is served from getId() directly rather than through the
        // BeanWrapper, and a null id becomes the string "null" in both id and text.
        if (columnMetadata.getFieldName().equals("ID")) {
            String sId = String.valueOf(entity.getId());
            return new RecordValue(sId, sId);
        }

        // Any path that reaches the final return yields a null id. The text stays null for an
        // unreadable property, for a failed adapter, and for a null value without an adapter.
        Integer id = null;
        String text = null;

        if (!entityWrapper.isReadableProperty(columnMetadata.getFieldName())) {
            LOGGER.debug("Невозможно получить значение поля [{}] сущности [{}]. Проверьте наличие соответствующего getter'a", columnMetadata.getFieldName(), entity.getClass().getName());
        } else {
            Object value = entityWrapper.getPropertyValue(columnMetadata.getFieldName());
            EntityMetadataProvider.PropertyMetadata pm = entityMetadata.getPropertyMetadata().get(columnMetadata.getFieldName());

            PropertyValueAdapter<T, Object> valueAdapter = null;

            // An adapter is used only when the property has metadata and either the value is
            // non-null or the metadata allows converting null; otherwise a null value bypasses the
            // adapter entirely.
            if (pm != null && (value != null || (value == null && pm.isConvertNullEnabled()))) {
                valueAdapter = getValueAdapter(entityMetadata, columnMetadata.getFieldName());
            }
            if (valueAdapter != null) {
                try {
                    return valueAdapter.convertValue(new PropertyValueAdapter.Context<>(entity, entityWrapper.getPropertyType(columnMetadata.getFieldName()), columnMetadata.getFieldName()), value);
                } catch (RuntimeException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Невозможно выполнить конвертацию значения поля [{}] сущности [{}]. Адаптер значения {}", columnMetadata.getFieldName(), entity.getClass().getName(), valueAdapter.getClass().getName());
                        e.printStackTrace();
                    }
                    // Продолжаем преобразование
                }
            } else if (value != null) {
                Integer editStyleBits = columnMetadata.getEditor().getEditStyle();

                // The style checks run in this order and the first match wins, so a column with
                // both comboBox and multiSelect bits is treated as a single select. A null style,
                // or bits matching none of the checks, leave only the text set.
                if (editStyleBits != null) {
                    if (editStyleBits == 0 || EnumUtils.checkBitOnly(EditStyle.button, editStyleBits)) {
                        return new RecordValue(String.valueOf(value), String.valueOf(value));
                    } else if (EnumUtils.checkBit(EditStyle.comboBox, editStyleBits)) {
                        return getSelectValue(false, entityMetadata, columnMetadata, entity, value);
                    } else if (EnumUtils.checkBit(EditStyle.multiSelect, editStyleBits)) {
                        return getSelectValue(true, entityMetadata, columnMetadata, entity, value);
                    } else if (EnumUtils.checkBit(EditStyle.spinner, editStyleBits)) {
                        return new RecordValue(String.valueOf(value), String.valueOf(value));
                    } else if (EnumUtils.checkBit(EditStyle.stateBox, editStyleBits)) {
                        return getStateBoxValue(value);
                    }
                }
                text = String.valueOf(value);
            }
        }
        return new RecordValue(id != null ? String.valueOf(id) : null, text);
    }

    /**
     * Returns null when the field has no property metadata. Otherwise the bean is fetched by the
     * adapter class on each call, and any getBean failure becomes an EntityConvertingException
     * naming the adapter, the field and the entity.
     */
    private PropertyValueAdapter<T, Object> getValueAdapter(EntityMetadataProvider.EntityMetadata entityMetadata, String fieldName) {
        if (entityMetadata.getPropertyMetadata().containsKey(fieldName)) {
            EntityMetadataProvider.PropertyMetadata pm = entityMetadata.getPropertyMetadata().get(fieldName);
            try {
                PropertyValueAdapter<T, Object> valueAdapter = (PropertyValueAdapter<T, Object>) applicationContext.getBean(pm.getValueAdapter());
                return valueAdapter;
            } catch (Exception e) {
                throw new EntityConvertingException(String.format("Ошибка при создании адаптера(%s) для поля %s сущности %s", pm.getValueAdapter().getName(), fieldName, entityMetadata.getEntityClass().getName()), e);
            }
        }
        return null;
    }

    /**
     * Получение значения для поля, отображаемого в списке.
     *
     * @param multiSelect     имеет ли поле один или несколько выбираемых вариантов
     * @param entityMetadata  метаданные сущности
     * @param columnMetadata  метаданные колонки
     * @param value           значение для списка
     * @return ключ/значение для поля, отображаемого в списке
     */
    private RecordValue getSelectValue(boolean multiSelect, EntityMetadataProvider.EntityMetadata entityMetadata, ColumnMetadata columnMetadata, T entity, Object value) {
        // The raw value string becomes the id, so the stored key is kept while the text shows the
        // matching option label.
        String sValue = String.valueOf(value);

        String text = getTextForSelectValue(multiSelect, sValue, entityMetadata, columnMetadata, entity);

        return new RecordValue(sValue, text);
    }

    private String getTextForSelectValue(boolean multiSelect, String value, EntityMetadataProvider.EntityMetadata entityMetadata, ColumnMetadata columnMetadata, T entity) {
        RecordValue recordValues[] = null;
        // Fixed values on the column take precedence. Only without them is the datasource for the
        // entity class asked, passing the entity id and field name.
        if (columnMetadata.getValues() == null) {
            RecordValuesDatasource recordValuesDatasource = recordValuesDatasourceService.getRecordValuesDatasource(entityMetadata.getEntityClass());
            if (recordValuesDatasource != null) {
                recordValues = recordValuesDatasource.getRecordValues(entity.getId(), columnMetadata.getFieldName(), null);
            }
        } else {
            recordValues = columnMetadata.getValues();
        }

        // With no option list at all, the raw value string is returned as the text.
        if (recordValues == null) {
        } else if (multiSelect) {
            // For multi-select the value is a bit mask: each option id is parsed as a long and
            // included when it shares a bit with the value. Example: value "5" with options 1=A,
            // 2=B, 4=C gives 1&5=1 and 4&5=4, so the result is "A,C", while B is skipped since
            // 2&5=0. A non-numeric id or value throws NumberFormatException, and no match returns
            // an empty string rather than the raw value.
            StringBuilder sb = new StringBuilder();
            for (RecordValue recordValue : recordValues) {
                if ((Long.valueOf(recordValue.getId()) & Long.valueOf(value)) > 0) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(recordValue.getText());
                }
            }
            return sb.toString();
        } else {
            // Single select returns the text of the first option whose id equals the value string;
            // with no match it falls through to the raw value.
            for (RecordValue recordValue : recordValues) {
                if (recordValue.getId().equals(value.toString())) {
                    return recordValue.getText();
                }
            }
        }

        return value.toString();
    }

    /**
     * Booleans are encoded as id "1" or "0" with no text, which is the form setStateBoxValue reads
     * back. Numbers keep their string form in both id and text, and any other type returns null,
     * which makes convertToRecord throw.
     */
    private RecordValue getStateBoxValue(Object value) {
        if (Boolean.class.isAssignableFrom(value.getClass())) {
            boolean b = (boolean)value;
            String sValue = b ? "1" : "0";
            return new RecordValue(sValue, null);
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return new RecordValue(String.valueOf(value), String.valueOf(value));
        } else {
            return null;
        }
    }

    /**
     * Получение заголовка записи для сущности. Для ID используется getId()
     *
     * @param entity сущность
     * @return заголовок для записи
     */
    protected String getRecordTitle(T entity) {
        EntityMetadataProvider.EntityMetadata entityMetadata = entityMetadataService.getEntityMetadata(entity.getClass());

        // The title property name comes from the adapter metadata. When that name is empty, the
        // property is unreadable or its value is null, the id string is used instead, and an
        // entity without an id gets an empty title.
        String recordTitlePropertyName = entityMetadata.getEntityAdapterMetadata().getRecordTitle();
        if (!Strings.isNullOrEmpty(recordTitlePropertyName)) {
            BeanWrapper wrapper = new BeanWrapperImpl(entity);

            if (wrapper.isReadableProperty(recordTitlePropertyName)) {
                Object propertyValue = wrapper.getPropertyValue(recordTitlePropertyName);
                if (propertyValue != null) {
                    return propertyValue.toString();
                }
            }
        }

        return (entity.getId() == null) ? "" : entity.getId().toString();
    }

    /**
     * Установка значения для сущности из списка.
     *
     * @param attributes список полей, которые необходимо установить
     * @param record     запись с данными из списка
     * @param entity     сущность которую необходимо меняем
     * @throws EntityConvertingException при возникновении ошибок преобразования
     */
    @Override
    public void convertToEntity(String[] attributes, Record record, T entity) {
        EntityMetadataProvider.EntityMetadata entityMetadata = entityMetadataService.getEntityMetadata(entity.getClass());
        BeanWrapper entityWrapper = new BeanWrapperImpl(entity);

        // Attributes and record data are paired by index, so the data array must be at least as
        // long as attributes; a shorter one throws inside the try and is wrapped. Processing stops
        // at the first failing field, and fields before it have already been written to the
        // entity.
        for (int i = 0; i < attributes.length; i++) {
            RecordValue recordValue = record.getData()[i];
            String fieldName = attributes[i];

            try {
                if (!setRecordValue(entityMetadata
                        , entityMetadataService.getColumnMetadata(entity.getClass()).get(fieldName)
                        , entity, entityWrapper, fieldName, recordValue, attributes)) {
                    throw new EntityConvertingException(String.format("Невозможно установить значение поля %s для сущности %s", fieldName, entity.getClass()));
                }
            } catch (Exception e) {
                // A false result is thrown inside the try, so it is caught here and wrapped a
                // second time with the same message; every failure has its stack trace printed
                // before rethrowing.
                e.printStackTrace();
                throw new EntityConvertingException(String.format("Невозможно установить значение поля %s для сущности %s", fieldName, entity.getClass()), e);
            }
        }
    }

    /**
     * Writes one record value into the entity and returns false only when a writable property has
     * an edit style this method cannot handle, which convertToEntity turns into an exception. A
     * property without a setter and without an adapter is skipped with a debug log and still
     * counts as success.
     */
    protected boolean setRecordValue(EntityMetadataProvider.EntityMetadata entityMetadata,
                                     ColumnMetadata columnMetadata, T entity, BeanWrapper entityWrapper,
                                     String fieldName, RecordValue recordValue, String[] allChanges) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[{}] id = {} :новое значение поля {} {} ({})",
                    entity.getClass().getSimpleName(), entity.getId(),
                    fieldName, recordValue.toString(), entity.toString());
        }

        // For the "ID" pseudo-field the id is parsed from the record value's text, not its id, and
        // non-numeric text throws NumberFormatException.
        if (fieldName.equals("ID")) {
            entity.setId(Integer.valueOf(recordValue.getText()));
            return true;
        }

        // Unlike the outbound path, any property with metadata gets its adapter here whether or
        // not the value is null. The adapter is also tried before writability, so it can handle
        // properties without a setter.
        PropertyValueAdapter<T, Object> valueAdapter = getValueAdapter(entityMetadata, fieldName);
        if (valueAdapter != null) {
            return setRecordValueWithAdapter(entity, entityWrapper, fieldName, recordValue, valueAdapter);
        } else if (entityWrapper.isWritableProperty(fieldName)) {
            // Dispatch follows the same order as in getRecordValue. Both comboBox and multiSelect
            // go through setComboBoxValue, where a multi-select bit mask arrives as a numeric id.
            Integer editStyleBits = columnMetadata.getEditor().getEditStyle();

            if (editStyleBits != null) {
                if (editStyleBits == 0 || EnumUtils.checkBitOnly(EditStyle.button, editStyleBits)) {
                    return setRecordValueFromString(entityWrapper, fieldName, recordValue.getText());
                } else if (EnumUtils.checkBit(EditStyle.comboBox, editStyleBits)) {
                    return setComboBoxValue(entityWrapper, fieldName, recordValue);
                } else if (EnumUtils.checkBit(EditStyle.multiSelect, editStyleBits)) {
                    return setComboBoxValue(entityWrapper, fieldName, recordValue);
                } else if (EnumUtils.checkBit(EditStyle.spinner, editStyleBits)) {
                    return setSpinnerValue(entityWrapper, fieldName, recordValue);
                } else if (EnumUtils.checkBit(EditStyle.stateBox, editStyleBits)) {
                    return setStateBoxValue(entityWrapper, fieldName, recordValue);
                }
            }
            // A null style, or bits matching none of the checks, on a writable property report
            // failure.
            return false;
        } else {
            LOGGER.debug("Невозможно установить значение поля [{}] для сущности [{}]. Проверьте наличие соответствующего setter'a", columnMetadata.getFieldName(), entity.getClass().getName());
        }

        return true;
    }

    /**
     * The adapter's result is written only when the property has a setter; otherwise only a debug
     * log is written and true is still returned. Any exception, from the adapter or from the
     * setter, is wrapped in EntityConvertingException.
     */
    protected boolean setRecordValueWithAdapter(T entity, BeanWrapper entityWrapper, String fieldName, RecordValue recordValue, PropertyValueAdapter<T, Object> valueAdapter) {
        try {
            Object value = valueAdapter.convertRecordValue(new PropertyValueAdapter.Context<>(entity, entityWrapper.getPropertyType(fieldName), fieldName), recordValue);
            if (entityWrapper.isWritableProperty(fieldName)) {
                entityWrapper.setPropertyValue(fieldName, value);
            } else {
                LOGGER.debug("Невозможно установить значение поля [{}] для сущности [{}]. Проверьте наличие соответствующего setter'a. Возможно значение установлено с помощью адаптера [{}]"
                        , fieldName, entity.getClass().getName(), valueAdapter.getClass().getName());
            }
            return true;
        } catch (Exception e) {
            throw new EntityConvertingException("Ошибка конвертации " + valueAdapter.getClass().getName(), e);
        }
    }

    /**
     * Handles only Integer, int, Short and short properties and returns false for any other type;
     * non-numeric text throws NumberFormatException.
     */
    private boolean setSpinnerValue(BeanWrapper entityWrapper, String fieldName, RecordValue recordValue) {
        String text = recordValue.getText();

        // Empty text or the literal "null" clears the field; a primitive int or short property
        // keeps its current value.
        Class<?> propertyType = entityWrapper.getPropertyType(fieldName);
        if ((propertyType == int.class || propertyType == short.class) && (Strings.isNullOrEmpty(text) || text.equals("null"))) {
            return true;
        }
        // Integer and int share this branch, but a primitive int with blank text has already
        // returned above, so null is only ever set on an Integer; the Short branch below works the
        // same way.
        if (entityWrapper.getPropertyType(fieldName) == Integer.class || entityWrapper.getPropertyType(fieldName) == int.class) {
            entityWrapper.setPropertyValue(fieldName, Strings.isNullOrEmpty(text) || text.equals("null")? null : Integer.valueOf(text));
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == Short.class || entityWrapper.getPropertyType(fieldName) == short.class) {
            entityWrapper.setPropertyValue(fieldName, Strings.isNullOrEmpty(text) || text.equals("null")? null : Short.valueOf(text));
            return true;
        }

        return false;
    }

    /**
     * Reads the record id, the form that getStateBoxValue produces. Integer and Short are parsed
     * from it and a null id gives null, while a Boolean or boolean is true only for "1", so "0",
     * null or any other id gives false. Primitive int and short properties are not handled and
     * return false.
     */
    private boolean setStateBoxValue(BeanWrapper entityWrapper, String fieldName, RecordValue recordValue) {
        String id = recordValue.getId();

        if (entityWrapper.getPropertyType(fieldName) == Integer.class) {
            entityWrapper.setPropertyValue(fieldName, id != null? Integer.valueOf(id) : null);
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == Short.class) {
            entityWrapper.setPropertyValue(fieldName, id != null? Short.valueOf(id) : null);
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == Boolean.class || entityWrapper.getPropertyType(fieldName) == boolean.class) {
            entityWrapper.setPropertyValue(fieldName, id != null && id.equals("1"));
            return true;
        }

        return false;
    }

    /**
     * Numeric properties take the option id, and a null or empty id clears them, while a String
     * property takes the option text instead. Primitive numeric properties fall through to false.
     */
    private boolean setComboBoxValue(BeanWrapper entityWrapper, String fieldName, RecordValue recordValue) {
        String sId = recordValue.getId();
        if (entityWrapper.getPropertyType(fieldName) == Integer.class) {
            entityWrapper.setPropertyValue(fieldName, Strings.isNullOrEmpty(sId) ? null : Integer.valueOf(sId));
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == Short.class) {
            entityWrapper.setPropertyValue(fieldName, Strings.isNullOrEmpty(sId) ? null : Short.valueOf(sId));
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == String.class) {
            entityWrapper.setPropertyValue(fieldName, recordValue.getText());
            return true;
        }

        return false;
    }

    /**
     * Serves plain and button editors with the record text. A null text clears an Integer or
     * Short, but an empty string is passed to valueOf and throws NumberFormatException.
     */
    private boolean setRecordValueFromString(BeanWrapper entityWrapper, String fieldName, String sValue) {
        if (entityWrapper.getPropertyType(fieldName) == Integer.class) {
            entityWrapper.setPropertyValue(fieldName, sValue == null ? null : Integer.valueOf(sValue));
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == Short.class) {
            entityWrapper.setPropertyValue(fieldName, sValue == null ? null : Short.valueOf(sValue));
            return true;
        } else if (entityWrapper.getPropertyType(fieldName) == String.class) {
            entityWrapper.setPropertyValue(fieldName, sValue);
            return true;
        }

        return false;
    }
}
