/*
 * Collects the properties of one field through chained setters, each storing its argument and
 * returning the same builder, then turns them into either a ParamMetadata or a ColumnMetadata.
 * Both terminal methods call setData, which copies the shared properties, builds header and value
 * ColumnStyle objects only when some style property was set, and always attaches a new
 * EditorMetadata. Properties are read only at build time, so setters may be called in any order.
 * The builder can be built from more than once, but asParamMetadata leaves paramOptions true for
 * every later build.
 */
package ru.ralvotec.abi.gateway.shared;

import com.google.common.base.Strings;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FontStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.shared.util.EnumUtils;

public class StimateFieldMetadataBuilder {
	private String fieldName;
	private String header;
	private String id;
	private int width;
	private boolean editable;
	private int deep;
	private boolean sortable;
	private Integer dataType;
	private boolean demandParams;
	private RecordValue[] values;
	private String value;
	private String objRef;
	private int checkState;
	/**
	 * Starts at 0, so the editor always receives a non-null edit style; each editStyle overload
	 * replaces the stored value instead of combining with it.
	 */
	private Integer editStyle = 0;
	private String editMask;
	private String shortName;
	private boolean filterable;
	private String image;
	private boolean fixed;
	private Integer multiCheckSet;
	private String module;
	/**
	 * Copied into every built object; StimateFieldMetadataUtils reads it to choose between the
	 * Param_* and DocFieldType_* type codes.
	 */
	private boolean paramOptions;
	private boolean collapsed;
	private boolean reference;
	private String onList;
	private String onHint;
	private AlignType headerAlign;
	private FontStyle[] headerFontStyles;
	private String headerBackgroundColor;
	private String headerTextColor;
	private AlignType valueAlign;
	private FontStyle[] valueFontStyles;
	private String valueBackgroundColor;
	private String valueTextColor;
	private Integer options;
	private Integer mapId;
	private String closeUpList;
	private String onEdit;

	public StimateFieldMetadataBuilder fieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public StimateFieldMetadataBuilder header(String header) {
		this.header = header;
		return this;
	}

	public StimateFieldMetadataBuilder id(String id) {
		this.id = id;
		return this;
	}

	public StimateFieldMetadataBuilder width(int width) {
		this.width = width;
		return this;
	}

	public StimateFieldMetadataBuilder editable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public StimateFieldMetadataBuilder deep(int deep) {
		this.deep = deep;
		return this;
	}

	public StimateFieldMetadataBuilder sortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}

	public StimateFieldMetadataBuilder dataType(Integer dataType) {
		this.dataType = dataType;
		return this;
	}

	public StimateFieldMetadataBuilder demandParams(boolean demandParams) {
		this.demandParams = demandParams;
		return this;
	}

	/**
	 * Keeps the array reference as given; calling with no arguments stores an empty array, while
	 * passing null explicitly stores null.
	 */
	public StimateFieldMetadataBuilder values(RecordValue... values) {
		this.values = values;
		return this;
	}

	public StimateFieldMetadataBuilder value(String value) {
		this.value = value;
		return this;
	}

	public StimateFieldMetadataBuilder objRef(String objRef) {
		this.objRef = objRef;
		return this;
	}

	public StimateFieldMetadataBuilder checkState(int checkState) {
		this.checkState = checkState;
		return this;
	}

	/**
	 * Stores what EnumUtils.generateBitVector returns for the given constants, cast to int, so
	 * StimateFieldMetadataUtils can later test single flags with EnumUtils.checkBit.
	 */
	public StimateFieldMetadataBuilder editStyle(EditStyle... editStyle) {
		this.editStyle = (int) EnumUtils.generateBitVector(EditStyle.class, editStyle);
		return this;
	}

	public StimateFieldMetadataBuilder editStyle(int editStyle) {
		this.editStyle = editStyle;
		return this;
	}

	public StimateFieldMetadataBuilder editMask(String editMask) {
		this.editMask = editMask;
		return this;
	}

	public StimateFieldMetadataBuilder shortname(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public StimateFieldMetadataBuilder filterable(boolean filterable) {
		this.filterable = filterable;
		return this;
	}

	public StimateFieldMetadataBuilder image(String image) {
		this.image = image;
		return this;
	}

	public StimateFieldMetadataBuilder fixed(boolean fixed) {
		this.fixed = fixed;
		return this;
	}

	public StimateFieldMetadataBuilder multiCheckSet(Integer multiCheckSet) {
		this.multiCheckSet = multiCheckSet;
		return this;
	}

	public StimateFieldMetadataBuilder module(String module) {
		this.module = module;
		return this;
	}
	
	/**
	 * Sets paramOptions before setData so the copied flag is true; the field stays true
	 * afterwards, so a later asColumnMetadata on this builder also gets paramOptions true. Only
	 * this path copies collapsed.
	 */
	public ParamMetadata asParamMetadata() {
		ParamMetadata am = new ParamMetadata();
		paramOptions = true;
		setData(am);
		am.setCollapsed(collapsed);
		return am;
	}

	/**
	 * Copies the shared properties, then the ones only columns carry: sortable, filterable, image,
	 * fixed, width and mapId.
	 */
	public ColumnMetadata asColumnMetadata() {
		ColumnMetadata cm = new ColumnMetadata();
		setData(cm);
		cm.setSortable(sortable);
		cm.setFilterable(filterable);
		cm.setImage(image);
		cm.setFixed(fixed);
		cm.setWidth(width);
		cm.setMapId(mapId);
		return cm;
	}

	private void setData(StimateFieldMetadata amfcm) {
		amfcm.setParamOptions(paramOptions);
		// Falls back to the field name when the id is null or empty: fieldName "qty" with id ""
		// yields id "qty".
		amfcm.setId(Strings.isNullOrEmpty(id) ? fieldName : id);
		amfcm.setHeader(header);
		// Leaves the target's own options value untouched unless options(...) was called with a
		// non-null value.
		if (options != null)
			amfcm.setOptions(options);
		amfcm.setDemandParams(demandParams);
		amfcm.setEditable(editable);
		amfcm.setDataType(dataType);
		amfcm.setCheckState(checkState);
		amfcm.setEditable(editable);
		amfcm.setFieldName(fieldName);
		amfcm.setShortName(shortName);
		amfcm.setDeep(deep);
		amfcm.setValue(value);
		amfcm.setValues(values);
		amfcm.setObjRef(objRef);
		amfcm.setReference(reference);
		amfcm.setOnList(onList);
		amfcm.setOnHint(onHint);
		amfcm.setOnCloseUpList(closeUpList);
		amfcm.setOnEdit(onEdit);
		// A header style exists only if at least one of the four header properties is non-null;
		// otherwise setHeaderStyle is never called. The value style below follows the same rule.
		if (headerAlign != null || headerBackgroundColor != null || headerFontStyles != null
				|| headerTextColor != null) {
			ColumnStyle style = new ColumnStyle();
			style.setBackGround(headerBackgroundColor);
			style.setColor(headerTextColor);
			style.setFontStyle(headerFontStyles);
			// Alignment is applied only when set, so a style made for colors or fonts alone keeps
			// whatever alignment ColumnStyle starts with.
			if (headerAlign != null)
				style.setAlign(headerAlign);
			amfcm.setHeaderStyle(style);
		}
		if (valueAlign != null || valueBackgroundColor != null || valueFontStyles != null || valueTextColor != null) {
			ColumnStyle style = new ColumnStyle();
			style.setBackGround(valueBackgroundColor);
			style.setColor(valueTextColor);
			style.setFontStyle(valueFontStyles);
			if (valueAlign != null)
				style.setAlign(valueAlign);
			amfcm.setValueStyle(style);
		}
		// Unlike the styles, an editor is attached on every build, even when no editor property
		// was set.
		EditorMetadata em = new EditorMetadata();
		em.setEditMask(editMask);

		em.setEditStyle(editStyle);
		em.setMultiCheckSet(multiCheckSet);
		// Pairs the module with the data type as text, e.g. dataType 6 gives "6"; a null dataType
		// gives a null string rather than "null".
		em.setEditorConfig(new EditorConfig(module, dataType == null ? null : dataType.toString()));
		amfcm.setEditor(em);
	}

	/**
	 * Unlike asParamMetadata, this only flags the builder, so a following asColumnMetadata yields
	 * a column whose type codes are read as parameter codes.
	 */
	public StimateFieldMetadataBuilder paramOptions() {
		paramOptions = true;
		return this;
	}

	public StimateFieldMetadataBuilder collapsed() {
		collapsed = true;
		return this;
	}

	public StimateFieldMetadataBuilder reference() {
		reference = true;
		return this;
	}

	public StimateFieldMetadataBuilder headerAlign(AlignType align) {
		headerAlign = align;
		return this;
	}

	public StimateFieldMetadataBuilder headerFontStyle(FontStyle... fontStyles) {
		headerFontStyles = fontStyles;
		return this;
	}

	public StimateFieldMetadataBuilder headerBackgroundColor(String backgroundColor) {
		headerBackgroundColor = backgroundColor;
		return this;
	}

	public StimateFieldMetadataBuilder headerTextColor(String textColor) {
		headerTextColor = textColor;
		return this;
	}

	public StimateFieldMetadataBuilder valueAlign(AlignType align) {
		valueAlign = align;
		return this;
	}

	public StimateFieldMetadataBuilder valueFontStyle(FontStyle... fontStyles) {
		valueFontStyles = fontStyles;
		return this;
	}

	public StimateFieldMetadataBuilder valueBackgroundColor(String backgroundColor) {
		valueBackgroundColor = backgroundColor;
		return this;
	}

	public StimateFieldMetadataBuilder valueTextColor(String textColor) {
		valueTextColor = textColor;
		return this;
	}

	public StimateFieldMetadataBuilder onList(String onList) {
		this.onList = onList;
		return this;
	}

	public StimateFieldMetadataBuilder onHint(String onHint) {
		this.onHint = onHint;
		return this;
	}

	public StimateFieldMetadataBuilder options(Integer options) {
		this.options = options;
		return this;
	}

	public StimateFieldMetadataBuilder mapId(Integer mapId) {
		this.mapId = mapId;
		return this;
	}

	public StimateFieldMetadataBuilder onCloseUpList(String closeUpList) {
		this.closeUpList = closeUpList;
		return this;
	}

	public StimateFieldMetadataBuilder onEdit(String onEdit) {
		this.onEdit = onEdit;
		return this;
	}

}
