/*
 * Collects int constants for column, parameter-set and font options plus alignment codes, in a
 * class whose private constructor blocks instantiation. Option and font values are single bits,
 * combined with | and tested with &. The families reuse the same bit positions, so a mask makes
 * sense only against the family it was built from.
 */
package ru.ralvotec.abi.gateway.core.model;

public final class StimateOptions {
	
	/**
	 * Each column flag takes its own bit, from 1 up to 1 << 15 (32768). For example, Markable |
	 * Sortable gives 3, and (3 & Sortable) != 0 is true.
	 */
	public static final int DocColumnOption_Markable = 1 << 0;
	public static final int DocColumnOption_Sortable = 1 << 1;
	public static final int DocColumnOption_ReadOnly = 1 << 2;
	public static final int DocColumnOption_NotEditing = 1 << 3;
	public static final int DocColumnOption_VerticalText = 1 << 4;
	public static final int DocColumnOption_ShortObjName = 1 << 5;
	public static final int DocColumnOption_Fixed = 1 << 6;
	public static final int DocColumnOption_RedNegative = 1 << 7;
	public static final int DocColumnOption_HiddenInGrid = 1 << 8;
	public static final int DocColumnOption_HiddenInInsp = 1 << 9;
	public static final int DocColumnOption_Filterable = 1 << 10;
	public static final int DocColumnOption_Reference = 1 << 11;
	public static final int DocColumnOption_InParams = 1 << 12;
	public static final int DocColumnOption_CanGroup = 1 << 13;
	public static final int DocColumnOption_Invisible = 1 << 14;
	public static final int DocColumnOption_Hidden = 1 << 15;

	
	/**
	 * Parameter-set flags run up to 1 << 17 and still fit in an int. Disabled equals column
	 * Markable (both are 1), so the two kinds of mask must not be mixed.
	 */
	public static final int ParamSetOption_Disabled = 1 << 0;
	public static final int ParamSetOption_InConfig = 1 << 1;
	public static final int ParamSetOption_Calculated = 1 << 2;
	public static final int ParamSetOption_Detalization = 1 << 3;
	public static final int ParamSetOption_Markable = 1 << 4;
	public static final int ParamSetOption_Collapsed = 1 << 5;
	public static final int ParamSetOption_Reference = 1 << 6;
	public static final int ParamSetOption_RedNegative = 1 << 7;
	public static final int ParamSetOption_Inspector = 1 << 8;
	public static final int ParamSetOption_Grid = 1 << 9;
	public static final int ParamSetOption_Sortable = 1 << 10;
	public static final int ParamSetOption_Filterable = 1 << 11;
	public static final int ParamSetOption_Override = 1 << 12;
	public static final int ParamSetOption_Hidden = 1 << 13;
	public static final int ParamSetOption_History = 1 << 14;
	public static final int ParamSetOption_CanGroup = 1 << 15;
	public static final int ParamSetOption_Fixed = 1 << 16;
	public static final int ParamSetOption_NotEdit = 1 << 17;

	public static final int FontStyle_Bold = 1 << 0;
	public static final int FontStyle_Italic = 1 << 1;
	public static final int FontStyle_Underline = 1 << 2;
	public static final int FontStyle_StrikeOut = 1 << 3;
    
	/**
	 * Alignment values are consecutive codes, not bits. Combining them gives nothing useful: 1 | 2
	 * yields 3, which matches no code, so they are compared with ==.
	 */
	public static final int Alignment_Left = 0;
	public static final int Alignment_Center = 1;
	public static final int Alignment_Right = 2;
	
	private StimateOptions() {
		
	}

}
