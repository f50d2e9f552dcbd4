package ru.ralvotec.abi.gateway.refbook.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateOptions;
import ru.ralvotec.abi.gateway.core.stiml.ColumnMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * Описатель колонки таблицы.
 *
 */
@StimlNodeMapper(ColumnMetadataMapper.class)
public class ColumnMetadata extends StimateFieldMetadata {

    /**
     * The class is serializable through its base; change this value only when the serialized form
     * stops being compatible.
     */
    private static final long serialVersionUID = 1L;
    /** Ширина по умолчанию. */
    private Integer width;
    /** Связанная с колонкой иконка. */
    private String image;
    /** Тип колонки. */
    private String type;
    /** Время. */
    private String time;
    /**
     * Used by getSortFieldName as the sort field name when it is non-empty.
     */
    private String copyFields;

    /**
     * Получение значения ширины.
     *
     * @return значение ширины.
     */
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * Получение адреса связанной иконки.
     *
     * @return адрес иконки.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Получение типа колонки.
     *
     * @return тип колонки.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCopyFields() {
        return copyFields;
    }

    public void setCopyFields(String copyFields) {
        this.copyFields = copyFields;
    }

    /**
     * Возвращает из сумы разрядов в {@link StimateFieldMetadata#options}
     * состояние необходимо ли группировать колонку.
     *
     * @return <code>true</code> если необходимо группировать, иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isCanGroup() {
        // The bit depends on the options layout. In param layout it is 0x8000, otherwise 0x2000.
        // For example, options = 0x2000 is true only outside param layout.
        return ((isParamOptions() ? 0x8000 : 0x2000) & options) != 0;
    }

    /**
     * Возвращает из суммы разрядов в {@link StimateFieldMetadata#options} состояние,
     * можно ли в дальнейшем использовать колонку для фильтрации.
     *
     * @return <code>true</code> если необходимо использовать для фильтрации,
     *         иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isFilterable() {
        // The filter bit is 0x800 in param layout and 0x400 otherwise. The setter below must use
        // the same pair, or reads and writes will disagree.
        return ((isParamOptions() ? StimateOptions.ParamSetOption_Filterable : StimateOptions.DocColumnOption_Filterable) & options) != 0;
    }

    /**
     * Устанавливает разряд в {@link StimateFieldMetadata#options} ответственный за состояние,
     * можно ли в дальнейшем использовать для фильтрации, иначе удаляет.
     *
     * @param filterable <code>true</code> если необходимо использовать для фильтрации,
     *                   иначе <code>false</code>.
     */
    @JsonIgnore
    public void setFilterable(boolean filterable) {
        // Only the single bit for the current layout is set or cleared, so the layout must already
        // be decided before this call. Switching it later leaves the bit in the wrong position.
        changeBitInOptions(isParamOptions() ? StimateOptions.ParamSetOption_Filterable : StimateOptions.DocColumnOption_Filterable, filterable);
    }

    /**
     * Возвращает из суммы разрядов в {@link StimateFieldMetadata#options} состояние,
     * является ли колонка зафиксированной.
     *
     * @return <code>true</code> если колонка зафиксирована, иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isFixed() {
        // Fixed state is bit 0x10000 in param layout and 0x40 otherwise. Both values fit in an
        // int.
        return ((isParamOptions() ? StimateOptions.ParamSetOption_Fixed : StimateOptions.DocColumnOption_Fixed) & options) != 0;
    }

    /**
     * Устанавливает разряд записи в {@link StimateFieldMetadata#options} ответственный за
     * функцию "колонка зафиксирована", иначе удаляет.
     *
     * @param fixed <code>true</code> если колонка зафиксирована, иначе <code>false</code>.
     */
    @JsonIgnore
    public void setFixed(boolean fixed) {
        changeBitInOptions(isParamOptions() ? StimateOptions.ParamSetOption_Fixed : StimateOptions.DocColumnOption_Fixed, fixed);
    }

    /**
     * Возвращает из суммы разрядов в {@link StimateFieldMetadata#options} состояние,
     * убрана ли колонка в таблице.
     *
     * @return <code>true</code> если колонка убрана, иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isHiddenInGrid() {
        // Param layout has no grid-hidden bit, so this is always false there. Otherwise it reads
        // bit 0x0100.
        return !isParamOptions() && (options & StimateOptions.DocColumnOption_HiddenInGrid) != 0;
    }

    /**
     * Возвращает из суммы разрядов в {@link StimateFieldMetadata#options} состояние,
     * убрана ли колонка в карточке объекта.
     *
     * @return <code>true</code> если колонка убрана, иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isHiddenInCard() {
        // Like the grid flag, this is always false in param layout. Otherwise it reads bit 0x0200.
        return !isParamOptions() && (options & StimateOptions.DocColumnOption_HiddenInInsp) != 0;
    }

    /**
     * Возвращает из суммы разрядов в {@link StimateFieldMetadata#options} состояние,
     * является ли колонка с состоянием многоплатформенности.
     *
     * @return <code>true</code> если колонка с состоянием многоплатформенности,
     *         иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isMarkable() {
        // Bit 0x0010 in param layout, 0x0001 otherwise. For example, options = 0x11 reads true in
        // both layouts.
        return ((isParamOptions() ? StimateOptions.ParamSetOption_Markable : StimateOptions.DocColumnOption_Markable) & options) != 0;
    }

    /**
     * Устанавливает разряд записи в {@link StimateFieldMetadata#options} ответственный за
     * функцию "многоплатформенность", иначе удаляет.
     *
     * @param markable <code>true</code> если колонка с состоянием многоплатформенности,
     *                 иначе <code>false</code>.
     */
    @JsonIgnore
    public void setMarkable(boolean markable) {
        // Must mirror the masks in isMarkable.
        changeBitInOptions(isParamOptions() ? StimateOptions.ParamSetOption_Markable : StimateOptions.DocColumnOption_Markable, markable);
    }

    /**
     * Возвращает из суммы разрядов в {@link StimateFieldMetadata#options} состояние,
     * нужно ли сортировать таблицу по данной колонке.
     *
     * @return <code>true</code> если надо сортировать, иначе <code>false</code>.
     */
    @JsonIgnore
    public boolean isSortable() {
        // Note that 0x0400 here in param layout is the same bit as the non-param filter bit in
        // isFilterable.
        return ((isParamOptions() ? StimateOptions.ParamSetOption_Sortable : StimateOptions.DocColumnOption_Sortable) & options) != 0;
    }

    /**
     * Устанавливает разряд записи в {@link StimateFieldMetadata#options} ответственный за
     * функцию "сортировка таблицы", иначе удаляет.
     *
     * @param sortable <code>true</code> если надо сортировать, иначе <code>false</code>.
     */
    @JsonIgnore
    public void setSortable(boolean sortable) {
        // Must mirror the masks in isSortable.
        changeBitInOptions(isParamOptions() ? StimateOptions.ParamSetOption_Sortable : StimateOptions.DocColumnOption_Sortable, sortable);
    }

    /**
     * Возвращает <code>true</code> если это древовидная колонка, 
     * то есть имеет название "Level".
     *
     * @return <code>true</code> если это древовидная колонка.
     */
    public boolean isTreeColumn() {
        // The comparison ignores case and is null-safe: a null type gives false.
        return "Level".equalsIgnoreCase(type); //$NON-NLS-1$
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSortFieldName() {
        // Falls back to the field name when copyFields is null or empty.
        return Strings.isNullOrEmpty(copyFields) ? getFieldName() : copyFields;
    }
}
