/*
 * Static predicates that classify a StimateFieldMetadata by its data type code. Most compare
 * getDataType() with one of two constants, picking the Param_* code when isParamOptions() is true
 * and the DocFieldType_* code otherwise, so the same number can mean different types in the two
 * numbering schemes. isDateType and isMultiListType also look at the editor's edit-style bits, and
 * isDateOrTimeType combines two predicates.
 */
package ru.ralvotec.abi.gateway.shared;

import java.util.Objects;

import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.common.shared.util.EnumUtils;

public class StimateFieldMetadataUtils {
	public static boolean isBooleanType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_Check : ObjTypes.DocFieldType_Boolean);
	}

	public static boolean isDateType(StimateFieldMetadata sfm) {
		// True for the scheme's date code, for ObjTypes.Date in either scheme, or, when no data
		// type is set at all, for an editor whose edit style has the datePicker bit.
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_Date : ObjTypes.DocFieldType_IntDate) || Objects.equals(sfm.getDataType(), ObjTypes.Date) ||
				sfm.getDataType() == null && sfm.getEditor() != null && sfm.getEditor().getEditStyle() != null &&
						EnumUtils.checkBit(EditStyle.datePicker, sfm.getEditor().getEditStyle());
	}

	public static boolean isFloatType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_Float : ObjTypes.DocFieldType_Float);
	}

	public static boolean isIconType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? -2 : ObjTypes.DocFieldType_Picture);
	}

	public static boolean isIntegerType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_Integer : ObjTypes.DocFieldType_Integer);
	}

	public static boolean isListType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_PickList : ObjTypes.DocFieldType_PickList);
	}

	public static boolean isMoneyType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_Money : ObjTypes.DocFieldType_UnitMoney);
	}

	public static boolean isMultiListType(StimateFieldMetadata sfm) {
		// A multi-list is also recognised by edit style alone: both the multiSelect and comboBox
		// bits must be set, whatever the data type.
		Integer editStyle = sfm.getEditor() != null ? sfm.getEditor().getEditStyle() : null;
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_CheckList : ObjTypes.DocFieldType_MultiList) ||
				(editStyle != null && EnumUtils.checkBit(EditStyle.multiSelect, editStyle) && EnumUtils.checkBit(EditStyle.comboBox, editStyle));
	}

	public static boolean isRefBookType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? ObjTypes.Param_HandBook : ObjTypes.DocFieldType_HandBook);
	}

	public static boolean isDateOrTimeType(StimateFieldMetadata sfm) {
		return isDateType(sfm) || isTimeType(sfm);
	}
	
	/**
	 * Является ли поле не составным (списки, ссылочные поля, бинарные поля).
	 */
	public static boolean isSimpleType(StimateFieldMetadata sfm) {
		// A field with no data type counts as simple.
		if (sfm.getDataType() == null)
			return true;
		if(sfm.isParamOptions()) {
			// Parameter codes 0 to 13 are simple and 14 to 18 are not.
			switch (sfm.getDataType()) {
			case  0:
			case  1:
			case  2:
			case  3:
			case  4:
			case  5:
			case  6:
			case  7:
			case  8:
			case  9:
			case 10:
			case 11:
			case 12:
			case 13:
				return true;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				return false;
			// Any other code is simple below 1000 and not simple from 1000 up, so 20 gives true
			// and 1200 gives false; negative codes also give true.
			default://код книги из менеджера книг >=1000 опередение 
					if(sfm.getDataType() < 1000)
						return true;
					return false;
			}	
		}
		// Document-field codes use their own split: 5, 7, 8, 10 and 12 are not simple, the other
		// codes from 0 to 14 are.
		switch (sfm.getDataType()) {
		case  0://	0	money
		case  1://	1	string
		case  2://	2	integer
		case  3://	3	float
		case  4://	4	boolean
		case  6://	6	date
		case  9:
		case 11:
		case 13://	13	time
		case 14:
			return true;
		case  5://	5	reference (простая ссылка)
		case  7://	7	list (флаги)
		case  8://	8	multi dictionary
		case 10:
		case 12:
			return false;
		default://код книги из менеджера книг >=1000 опередение 
			if(sfm.getDataType() < 1000)
				return true;
			return false;
		}
	}

	public static boolean isStringType(StimateFieldMetadata sfm) {
		// Parameters have six string codes, one per Param_Str constant; document fields have a
		// single DocFieldType_String code.
		if(sfm.isParamOptions())
		return Objects.equals(sfm.getDataType(), ObjTypes.Param_Str008) || Objects.equals(sfm.getDataType(), ObjTypes.Param_Str016) || Objects.equals(sfm.getDataType(), ObjTypes.Param_Str032)
				|| Objects.equals(sfm.getDataType(), ObjTypes.Param_Str064)  || Objects.equals(sfm.getDataType(), ObjTypes.Param_Str128)  || Objects.equals(sfm.getDataType(), ObjTypes.Param_Str256);
		else return Objects.equals(sfm.getDataType(), ObjTypes.DocFieldType_String);
	}

	public static boolean isTimeType(StimateFieldMetadata sfm) {
		return Objects.equals(sfm.getDataType(), sfm.isParamOptions() ? -2 : ObjTypes.DocFieldType_DateTime);
	}

	/**
	 * No instances; all members are static.
	 */
	private StimateFieldMetadataUtils() {
	}
}
