/*
 * Describes one field of a screen form, either a parameter-set entry or a document column, with
 * its display text, editor settings, possible values, styles, hints and named event handlers. Most
 * boolean properties are packed into the options bit mask. isParamOptions chooses which family of
 * StimateOptions bits each flag getter and setter uses, so setParamOptions should be called before
 * the flag setters. The JsonIgnore accessors are derived from options or from the handler strings
 * and stay out of JSON. The state-boolean remap fields are transient, so Java serialization drops
 * them.
 */
package ru.ralvotec.abi.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.core.stiml.RecordValueAttributesValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class StimateFieldMetadata extends BaseStimateModel implements HasDeep {

    private static final long serialVersionUID = 1L;
    /**
     * The bullet character that getFieldOrShortName uses to cut the field part off a short name.
     */
    public static final Character SHORTNAME_DELIMITER = '\u2022';

    private String id; // id параметра
    @StimlNodeAttribute("Name")
    private String header; // имя параметра на экране
    private String fieldName; // имя параметра во внутренней структуре приложения

    private String shortName;
    // bit flags; their meaning depends on isParamOptions
    protected int options;
    /**
     * Defaults to false, so a new instance reads and writes the DocColumnOption bits.
     */
    private boolean isParamOptions;
    /**
     * Besides being returned through HasDeep, a nonzero depth changes which bits isHidden tests
     * for parameter entries.
     */
    private int deep;

    private boolean demandParams = false;
    /**
     * Starts non-null, so getEditor returns an object until setEditor(null) is called.
     */
    private EditorMetadata editor = new EditorMetadata();
    @StimlNodeAttribute("DataType")
    private Integer dataType;
    @StimlNode("values") @StimlValueProvider(RecordValueAttributesValueProvider.class)
    private RecordValue [] values;// possible values
    private String value;
    private String objRef; // object link
    private int checkState;

    private String pickListHint;
    private String ellipsisHint;
    private String onGetEditStyle;
    private String onHint;
    private String onChange;
    private String onEdit;
    private String onList;
    private String onCloseUpList;
    private String onDropDown;
    private String onDropDownList;
    private String checkField;
    private String colorField;
    private String checkBoxHint;
    private ColumnStyle headerStyle;
    private ColumnStyle valueStyle;
    private String toolTip;
    private String details;
    private String clsId;
    private String buttonImage;
    private Integer mapId;

    // RemapStateBoolean
    private transient boolean stateBooleanRemap;
    /**
     * These two values mean something only while stateBooleanRemap is true. setStateBooleanRemap
     * sets all three together.
     */
    private transient int stateBooleanTrueRemap;
    private transient int stateBooleanFalseRemap;

    @Override
    public int getDeep() {
        return deep;
    }
    public void setDeep(int deep) {
        this.deep = deep;
    }
    public EditorMetadata getEditor() {
        return this.editor;
    }
    public void setEditor(EditorMetadata editor) {
        this.editor = editor;
    }
    public String getFieldName() {
        return fieldName;
    }
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    public String getHeader() {
        return header;
    }
    public void setHeader(String header) {
        this.header = header;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getObjRef() {
        return objRef;
    }
    public void setObjRef(String objRef) {
        this.objRef = objRef;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public RecordValue[] getValues() {
        return values;
    }
    public void setValues(RecordValue[] values) {
        this.values = values;
    }

    @JsonIgnore
    public boolean isCollapsed(){
        // For a document column the mask is 0, so this is always false whatever options holds.
        // Only parameter entries can report collapsed.
        return (((isParamOptions() ? StimateOptions.ParamSetOption_Collapsed : 0) & options) != 0);
    }

    @JsonIgnore
    public void setCollapsed(boolean collapsed){
        // Writes ParamSetOption_Collapsed whatever isParamOptions is, so on a document column it
        // changes options while isCollapsed still reports false.
        options = (collapsed ? (options | StimateOptions.ParamSetOption_Collapsed) : (options & ~StimateOptions.ParamSetOption_Collapsed));
    }

    /**
     * Leaves out mapId and the remap fields.
     */
    @Override
    public String toString() {
        return "StimateFieldMetadata [id=" + id + ", header=" + header + ", fieldName=" + fieldName + ", shortName=" + shortName + ", options=" + options + ", isParamOptions=" + isParamOptions
                + ", deep=" + deep + ", demandParams=" + demandParams + ", editor=" + editor + ", dataType=" + dataType + ", values=" + Arrays.toString(values) + ", value=" + value
                + ", objRef=" + objRef + ", checkState=" + checkState + ", pickListHint=" + pickListHint + ", ellipsisHint=" + ellipsisHint + ", onGetEditStyle=" + onGetEditStyle + ", onHint=" + onHint
                + ", onChange=" + onChange + ", onEdit=" + onEdit + ", onList=" + onList + ", onCloseUpList=" + onCloseUpList + ", onDropDown=" + onDropDown + ", onDropDownList=" + onDropDownList
                + ", checkField=" + checkField + ", colorField=" + colorField + ", checkBoxHint=" + checkBoxHint + ", headerStyle=" + headerStyle + ", valueStyle=" + valueStyle + ", toolTip=" + toolTip
                + ", details=" + details + ", clsId=" + clsId + ", buttonImage=" + buttonImage + "]";
    }

    public String getPickListHint() {
        return pickListHint;
    }

    public void setPickListHint(String pickListHint) {
        this.pickListHint = pickListHint;
    }

    public String getEllipsisHint() {
        return ellipsisHint;
    }

    public void setEllipsisHint(String ellipsisHint) {
        this.ellipsisHint = ellipsisHint;
    }

    @JsonIgnore
    public boolean isEditable(){
        // Editable means the not-edit bit is clear, so a fresh instance with options 0 is
        // editable.
        return (((isParamOptions() ? StimateOptions.ParamSetOption_NotEdit : StimateOptions.DocColumnOption_NotEditing) & options) == 0);
    }

    @JsonIgnore
    public void setEditable(boolean isEditable){
        // The stored bit records the negative, so it is set when isEditable is false.
        changeBitInOptions((isParamOptions() ? StimateOptions.ParamSetOption_NotEdit : StimateOptions.DocColumnOption_NotEditing), !isEditable);
    }

    public String getCheckField() {
        return checkField;
    }

    public void setCheckField(String checkField) {
        this.checkField = checkField;
    }

    public String getCheckBoxHint() {
        return checkBoxHint;
    }

    public void setCheckBoxHint(String checkBoxHint) {
        this.checkBoxHint = checkBoxHint;
    }

    public ColumnStyle getHeaderStyle() {
        return headerStyle;
    }

    public void setHeaderStyle(ColumnStyle headerStyle) {
        this.headerStyle = headerStyle;
    }

    public String getToolTip() {
        return toolTip;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    @JsonIgnore
    public boolean isHidden(){
        // For parameter entries, bit 1 always counts as hidden, and ParamSetOption_Hidden counts
        // as well only at depth 0. At deep 0 the mask is 1 | ParamSetOption_Hidden, and at deep 2
        // it is just 1. Document columns use DocColumnOption_Hidden alone.
        int bit = isParamOptions() ? (1 | (getDeep() > 0 ? 0 : StimateOptions.ParamSetOption_Hidden)) : StimateOptions.DocColumnOption_Hidden;
        return ((bit & options) != 0);
    }

    @JsonIgnore
    public void setHidden(boolean hidden){
        // For parameter entries this writes ParamSetOption_Hidden. Once deep > 0, isHidden tests
        // only bit 1, so what this sets shows there only if that constant includes bit 1.
        changeBitInOptions((isParamOptions() ? StimateOptions.ParamSetOption_Hidden : StimateOptions.DocColumnOption_Hidden), hidden);
    }

    @JsonIgnore
    public boolean isInvisible(){
        // Parameter entries read invisibility from bit 1, the same bit isHidden always tests for
        // them, so an invisible parameter entry also reads as hidden.
        return ((isParamOptions() ? 1 : StimateOptions.DocColumnOption_Invisible) & options) != 0;
    }

    @JsonIgnore
    public void setInvisible(boolean invisible){
        changeBitInOptions((isParamOptions() ? 1 : StimateOptions.DocColumnOption_Invisible), invisible);
    }

    public int getCheckState() {
        return checkState;
    }

    public void setCheckState(int checkState) {
        this.checkState = checkState;
    }

    public ColumnStyle getValueStyle() {
        return valueStyle;
    }

    public void setValueStyle(ColumnStyle valueStyle) {
        this.valueStyle = valueStyle;
    }

    public boolean isDemandParams() {
        return demandParams;
    }

    public void setDemandParams(boolean demandParams) {
        this.demandParams = demandParams;
    }

    @JsonIgnore
    public boolean isHistorical(){
        // Only parameter entries can be historical. There is no setter, so the bit comes only
        // through setOptions.
        return ((isParamOptions() ? StimateOptions.ParamSetOption_History : 0) & options) != 0;
    }

    public String getColorField() {
        return colorField;
    }

    public void setColorField(String colorField) {
        this.colorField = colorField;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getShortName() {
        return this.shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getOptions() {
        return this.options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public boolean isParamOptions() {
        return this.isParamOptions;
    }

    public void setParamOptions(boolean isParamOptions) {
        this.isParamOptions = isParamOptions;
    }

    @JsonIgnore
    public boolean isOnCloseUpList(){
        // Each of these handler checks is true when the handler string is neither null nor empty,
        // using Guava's Strings.isNullOrEmpty.
        return !Strings.isNullOrEmpty(onCloseUpList);
    }

    @JsonIgnore
    public boolean isOnHint(){
        return !Strings.isNullOrEmpty(onHint);
    }

    @JsonIgnore
    public boolean isOnList(){
        return !Strings.isNullOrEmpty(onList);
    }

    @JsonIgnore
    public boolean isOnEdit(){
        return !Strings.isNullOrEmpty(onEdit);
    }

    @JsonIgnore
    public boolean isOnDropDown(){
        return !Strings.isNullOrEmpty(onDropDown);
    }

    @JsonIgnore
    public boolean isOnDropDownList(){
        return !Strings.isNullOrEmpty(onDropDownList);
    }

    @JsonIgnore
    public boolean isOnChange(){
        return !Strings.isNullOrEmpty(onChange);
    }

    @JsonIgnore
    public boolean isOnGetEditStyle(){
        return !Strings.isNullOrEmpty(onGetEditStyle);
    }

    @JsonIgnore
    public boolean isReference(){
        // Both kinds of field can be references, each through its own bit.
        return ((isParamOptions() ? StimateOptions.ParamSetOption_Reference : StimateOptions.DocColumnOption_Reference) & options) != 0;
    }

    @JsonIgnore
    public void setReference(boolean reference){
        changeBitInOptions((isParamOptions() ? StimateOptions.ParamSetOption_Reference : StimateOptions.DocColumnOption_Reference), reference);
    }

    public String getClsId() {
        return this.clsId;
    }

    public void setClsId(String clsId) {
        this.clsId = clsId;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    @JsonIgnore
    public boolean isRedNegative(){
        // Red-negative display applies to both kinds, each with its own bit.
        return (((isParamOptions() ? StimateOptions.ParamSetOption_RedNegative : StimateOptions.DocColumnOption_RedNegative)) & options) != 0;
    }

    @JsonIgnore
    public boolean isReadOnly(){
        // Only document columns can be read-only. This bit is separate from
        // DocColumnOption_NotEditing, which isEditable tests.
        return (((isParamOptions() ? 0 : StimateOptions.DocColumnOption_ReadOnly) & options) != 0);
    }

    protected void changeBitInOptions(int bitPosition, boolean set){
        // bitPosition is used as a mask: set ORs it in and clear ANDs with its complement, so
        // every bit in the mask changes together. For example, options 0b0101 with mask 0b0100 and
        // set false gives 0b0001.
        options = (set ? (options | bitPosition) : (options & ~bitPosition));
    }

    public String getOnDropDown() {
        return this.onDropDown;
    }

    public void setOnDropDown(String onDropDown) {
        this.onDropDown = onDropDown;
    }

    public String getOnEdit() {
        return this.onEdit;
    }

    public void setOnEdit(String onEdit) {
        this.onEdit = onEdit;
    }

    public boolean isStateBooleanRemap() {
        return this.stateBooleanRemap;
    }

    public void setStateBooleanRemap(int stateBooleanTrueRemap, int stateBooleanFalseRemap) {
        // Sets the flag and both values at once. Nothing in this class clears the flag again.
        this.stateBooleanRemap = true;
        this.stateBooleanTrueRemap = stateBooleanTrueRemap;
        this.stateBooleanFalseRemap = stateBooleanFalseRemap;
    }

    public int getStateBooleanTrueRemap() {
        return this.stateBooleanTrueRemap;
    }

    public int getStateBooleanFalseRemap() {
        return this.stateBooleanFalseRemap;
    }

    /**
     * onList, onCloseUpList and onHint have setters but no getters, so they are read only through
     * their isOn checks and toString.
     */
    public void setOnList(String onList) {
        this.onList = onList;
    }

    public void setOnCloseUpList(String onCloseUpList) {
        this.onCloseUpList = onCloseUpList;
    }

    public void setOnHint(String onHint) {
        this.onHint = onHint;
    }

    public String getButtonImage() {
        return this.buttonImage;
    }

    public void setButtonImage(String buttonImage) {
        this.buttonImage = buttonImage;
    }

    public Integer getMapId() {
        return mapId;
    }

    public void setMapId(Integer mapId) {
        this.mapId = mapId;
    }

    @JsonIgnore
    public String getFieldOrShortName() {
        // fieldName wins whenever it is non-null, even if it is empty.
        if (this.fieldName != null) {
            return this.fieldName;
        }

        if (this.shortName == null) {
            return null;
        }

        // Otherwise returns the part of shortName before the first delimiter. For example,
        // "Price•Total" gives "Price", "Price" stays "Price", and "•x" gives "".
        int delimiterIdx = this.shortName.indexOf(SHORTNAME_DELIMITER);
        return (delimiterIdx == -1) ? this.shortName : this.shortName.substring(0, delimiterIdx);
    }

}
