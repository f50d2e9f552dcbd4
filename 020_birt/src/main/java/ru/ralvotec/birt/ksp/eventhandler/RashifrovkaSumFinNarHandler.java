/*
 * Builds a BIRT grid at prepare time whose columns depend on data. A captions dataset supplies the
 * sub-column names and codes for four column groups, and a data dataset supplies detail rows
 * followed by one final totals row. onPrepare reads the report parameters, fetches the captions,
 * works out each group's span and start column, creates the grid and adds it to the design body.
 * It then writes two header rows, a fixed "По плану" row, the detail rows and the totals row
 * through GridHelper, passing every numeric string through formatValue. The two private fetch
 * methods wrap parameter values into input ParameterDefinitions for the inherited dataset query.
 * The start columns and spans worked out while writing header row 1 are reused for every body row,
 * so header and body stay aligned only while both follow the same caption code order.
 */
package ru.ralvotec.birt.ksp.eventhandler;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.GridHelper;
import ru.ralvotec.birt.utils.GridHelper.StyleInfo;

/**
 * Report event handler that does all its work in onPrepare; its only fields are static style
 * constants, so nothing carries over between runs.
 */
public class RashifrovkaSumFinNarHandler extends BaseKspReportEventHandler {

	/**
	 * Used instead of null when a caption string is empty, so a group without sub-columns adds
	 * zero to the counts and its loops do nothing.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Style fragments passed to GridHelper's style() for each cell; the same static instances are
	 * reused for every cell and every run.
	 */
	private static final StyleInfo textAlignCenter = StyleInfo.of("textAlign", "center");
	private static final StyleInfo textAlignLeft = StyleInfo.of("textAlign", "left");
	private static final StyleInfo textAlignJustify = StyleInfo.of("textAlign", "justify");
	private static final StyleInfo textVerticalAlignCenter = StyleInfo.of("verticalAlign", "middle");
	private static final StyleInfo textWeightBold = StyleInfo.of("fontWeight", "bold");

	/**
	 * Turns a numeric string from the datasets into display text. Null, empty and exactly "0" give
	 * an empty cell. Otherwise the value is parsed as a double, divided by divisor when one is
	 * given, and formatted with grouping and two fixed decimals. Example: "150000" with divisor
	 * 100 becomes 1500.0, shown as "1,500.00" with English-style symbols.
	 */
	private String formatValue(String sum,Integer divisor) {
		if (sum == null)
			return "";
		if (sum.length() == 0)
			return "";
		// matches() tests the whole string, so only the literal "0" is blanked; "0.00" or "00"
		// still go on and print as ".00".
		if (sum.matches("0"))
			return "";

		// Any other non-numeric text makes Double.valueOf throw NumberFormatException, which
		// aborts onPrepare.
		Double d = Double.valueOf(sum);
		if (divisor != null) {
			// Floating-point division: callers pass 100 for the per-group sums and totals, and 1
			// for the volume and trailing columns.
			d = d / divisor;
		}
		// A new DecimalFormat on each call takes the default locale's grouping and decimal
		// symbols; the pattern has no mandatory integer digit, so 0.5 prints as ".50".
		DecimalFormat df = new DecimalFormat("#,###.00");
		return df.format(d);
	}

	/**
	 * Applies a 1px solid border on all four sides plus the font settings; onPrepare passes it to
	 * allCellsStyle right after the grid is created.
	 */
	private static final StyleInfo borderStyle = StyleInfo.of("borderTopWidth", "1px").add("borderTopStyle", "solid")
			.add("borderBottomWidth", "1px").add("borderBottomStyle", "solid").add("borderLeftWidth", "1px")
			.add("borderLeftStyle", "solid").add("borderRightWidth", "1px").add("borderRightStyle", "solid")
			.add("fontSize", "8pt").add("fontFamily", "Times New Roman");

	/**
	 * Builds the whole table into the design before the report runs. The captions must be read
	 * first because they fix each group's width and start column, and the two header rows, the
	 * detail rows and the totals row all reuse those numbers.
	 */
	@Override
	public void onPrepare(IReportContext reportContext) throws ScriptException {
		super.onPrepare(reportContext);

		 // Each parameter is cast to String, so it must arrive as a string value; the date pairs
		 // are forwarded to the queries and also used verbatim as period column titles.
		 String division = (String) reportContext.getParameterValue("Подразделение");
		    String beginDate = (String) reportContext.getParameterValue("ДатаНачала");
		    String endDate = (String) reportContext.getParameterValue("ДатаОкончания");
		    String beginDate1 = (String) reportContext.getParameterValue("ДатаНачала1");
		    String endDate1 = (String) reportContext.getParameterValue("ДатаОкончания1");
		    String beginDate2 = (String) reportContext.getParameterValue("ДатаНачала2");
		    String endDate2 = (String) reportContext.getParameterValue("ДатаОкончания2");
		    String flag1 = (String) reportContext.getParameterValue("Flag1");

		    // Only the first row of the captions result is used, and an empty result makes get(0)
		    // throw. Each of the eight keys read below must be present, since length() is called
		    // on them without a null check.
		    List<Map<String, String>> captions = getGridCaptions(reportContext, division, beginDate, endDate, flag1);
		    Map<String, String> item = captions.get(0);

		    String grNames1 = item.get("НецелевоеИспользование - Название");
		    String grCodes1 = item.get("НецелевоеИспользование - Коды");
		    String grNames2 = item.get("НеправомерныеРасходы - Название");
		    String grCodes2 = item.get("НеправомерныеРасходы - Коды");
		    String grNames3 = item.get("НеэффективноеИспользование - Название");
		    String grCodes3 = item.get("НеэффективноеИспользование - Коды");
		    String grNames4 = item.get("Иные - Название");
		    String grCodes4 = item.get("Иные - Коды");
		    
		    // Each group starts with three fixed sub-columns (Итого and the two period columns)
		    // and grows by one per caption name; the start columns are set later, while header row
		    // 1 is written.
		    int colSpan1 = 3;
		    int colSpan2 = 3;
		    int colSpan3 = 3;
		    int colSpan4 = 3;
		    int startIndexColumn1 = 1;
		    int startIndexColumn2 = 1;
		    int startIndexColumn3 = 1;
		    int startIndexColumn4 = 1;
		    
		    String[] grNamesArray1 = EMPTY_STRING_ARRAY;
		    if(grNames1.length() > 0) {
		    	// split takes a regular expression, but "<;>" holds no special characters, so it
		    	// splits on the literal separator; String.split drops trailing empty pieces.
		    	// Example: "A<;>B" gives two names and raises colSpan1 to 5.
		    	grNamesArray1 = grNames1.split("<;>");
		    	colSpan1 += grNamesArray1.length;
		    }
		    String[] grCodesArray1 = EMPTY_STRING_ARRAY;
		    // The k-th code is the key that puts a sum into the k-th name column of the group, so
		    // codes and names are read as lists in the same order.
		    if(grCodes1.length() > 0) {
		    	grCodesArray1 = grCodes1.split("<;>");
		    }

		   String[] grNamesArray2 = EMPTY_STRING_ARRAY;
		   if(grNames2.length() > 0) {
			   grNamesArray2 = grNames2.split("<;>");
			   colSpan2 += grNamesArray2.length;
		   }
		    String[] grCodesArray2 = EMPTY_STRING_ARRAY;
		    if(grCodes2.length() > 0) {
		    	grCodesArray2 = grCodes2.split("<;>");
		    }

		    String[] grNamesArray3 = EMPTY_STRING_ARRAY;
		    if(grNames3.length() > 0) {
		    	grNamesArray3 = grNames3.split("<;>");
		    	colSpan3 += grNamesArray3.length;
		    }
		    String[] grCodesArray3 = EMPTY_STRING_ARRAY;
		    if(grCodes3.length() > 0) {
		    	grCodesArray3 = grCodes3.split("<;>");
		    }

		    String[] grNamesArray4 = EMPTY_STRING_ARRAY;
		    if(grNames4.length() > 0) {
		    	grNamesArray4 = grNames4.split("<;>");
		    	colSpan4 += grNamesArray4.length;
		    }
		    String[] grCodesArray4 = EMPTY_STRING_ARRAY;
		    if(grCodes4.length() > 0) {
		    	grCodesArray4 = grCodes4.split("<;>");
		    }
		    
			// The grid width is 22 plus one column per code: 5 leading columns, 4 groups of 3
			// fixed sub-columns and 5 trailing columns. The header spends one column per name, so
			// the grid width matches the header only while each group has as many codes as names.
			int countColumns = grCodesArray1.length;
		    countColumns += grCodesArray2.length;
		    countColumns += grCodesArray3.length;
		    countColumns += grCodesArray4.length;
		    int columnNum = 22+countColumns;

		// Creates a grid named "DataGrid" with columnNum columns and one row; further rows come
		// from gridHelper.addRow().
		GridHandle gridHandle = reportContext.getDesignHandle().getElementFactory().newGridItem("DataGrid", columnNum,
				1);
		
		
		// Adds the grid to the body of the design module being run. Content and naming errors are
		// rethrown unchecked, because onPrepare may only declare ScriptException.
		try {
			((ReportDesignHandle) reportContext.getReportRunnable().getDesignHandle().getModuleHandle()).getBody()
					.add(gridHandle);
		} catch (ContentException | NameException e) {
			throw new RuntimeException(e);
		}


		GridHelper gridHelper = GridHelper.of(gridHandle);
		gridHelper.allCellsStyle(borderStyle);

		// Header row 1: the five leading columns span both header rows, so row 2 leaves columns 1
		// to 5 without labels.
		gridHelper.addCellLabel(1, "№ п/п").rowSpan(2).style(textVerticalAlignCenter).style(textAlignCenter)
				.style("width", "1cm");

		gridHelper.addCellLabel(2, "Наименование учреждения, предприятия").rowSpan(2)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");

		gridHelper.addCellLabel(3, "Объем проверенных средств").rowSpan(2).style(textVerticalAlignCenter)
				.style(textAlignCenter).style("width", "5cm");

		// Column 4 is titled with the second period and column 5 with the first; detail rows put
		// Объем2 and Объем1 under them in that same order.
		gridHelper.addCellLabel(4, beginDate2 + " - " + endDate2).rowSpan(2).style(textVerticalAlignCenter)
				.style(textAlignCenter).style("width", "5cm");

		gridHelper.addCellLabel(5, beginDate1 + " - " + endDate1).rowSpan(2).style(textVerticalAlignCenter)
				.style(textAlignCenter).style("width", "5cm");

		// z walks across header row 1. Each group title spans colSpanN columns from z, its start
		// column is kept for the body rows, and z then jumps past it. Example with two names in
		// the first group and none elsewhere: the groups start at 6, 11, 14 and 17, and the
		// trailing titles take columns 20 to 24.
		int z = 6;
		gridHelper.addCellLabel(z, "Нецелевое использование").rowSpan(1).colSpan(colSpan1).style(textVerticalAlignCenter)
				.style(textAlignCenter).style("width", "5cm");
		startIndexColumn1 = z;
		z += colSpan1;
		
		
		gridHelper.addCellLabel(z, "Неправомерные расходы").rowSpan(1).colSpan(colSpan2)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		startIndexColumn2 = z;
		z += colSpan2;

		gridHelper.addCellLabel(z, "Неэффективное использование").rowSpan(1).colSpan(colSpan3)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		startIndexColumn3 = z;
		z += colSpan3;

		gridHelper.addCellLabel(z, "Иные").rowSpan(1).colSpan(colSpan4)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		startIndexColumn4 = z;
		z += colSpan4;

		
		// Five trailing titles follow the last group, each spanning both header rows.
		gridHelper.addCellLabel(z,"Перечислено в доход бюджета").rowSpan(2).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		z++;
		gridHelper.addCellLabel(z,"Произведено удержание, зачислено на лицевой счет (расходы текущего периода)").rowSpan(2)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		z++;

		gridHelper.addCellLabel(z,
				"Представлены недостающие первичные документы, (уточнены расчеты). Исполнены условия контракта")
				.rowSpan(2).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		z++;

		gridHelper.addCellLabel(z,
				"Устранены нарушения, сделаны исправительные проводки)").rowSpan(2).style(textVerticalAlignCenter)
				.style(textAlignCenter).style("width", "5cm");
		z++;

		gridHelper.addCellLabel(z,
				"Недополученные доходы").rowSpan(2).style(textVerticalAlignCenter)
				.style(textAlignCenter).style("width", "5cm");

		// The second header row is appended and selected; labels go only into the group areas,
		// because the other columns are covered by the row spans from row 1.
		gridHelper.addRow();
		gridHelper.moveToRow(2);
		
		
		
		// dz restarts at 6. Each group's caption names are followed by its three fixed titles, so
		// dz ends each group exactly at the next group's startIndexColumn.
		int dz = 6;
		
		if(grNamesArray1 != null) {
			for (int i = 0; i < grNamesArray1.length; i++) {
				gridHelper.addCellLabel(i+dz, grNamesArray1[i]).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
			}
			dz+=grNamesArray1.length;
		}
		
		// The fixed sub-columns of every group come in this order: Итого, then the second period,
		// then the first period; the totals in the body rows follow the same order.
		gridHelper.addCellLabel(dz,"Итого").rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate2 + " - " + endDate2).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate1 + " - " + endDate1).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		
		dz++;
		
		if(grNamesArray2 != null) {
			for (int i = 0; i < grNamesArray2.length; i++) {
				gridHelper.addCellLabel(i+dz, grNamesArray2[i]).rowSpan(1).colSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
			}
			dz+=grNamesArray2.length;
		}
		
		gridHelper.addCellLabel(dz,"Итого").rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate2 + " - " + endDate2).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate1 + " - " + endDate1).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		
		dz++;
		if(grNamesArray3 != null) {
			for (int i = 0; i < grNamesArray3.length; i++) {
				gridHelper.addCellLabel(i+dz, grNamesArray3[i]).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
			}
			dz+=grNamesArray3.length;
		}
		gridHelper.addCellLabel(dz,"Итого").rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate2 + " - " + endDate2).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate1 + " - " + endDate1).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		
		dz++;
		if(grNamesArray4 != null) {
			for (int i = 0; i < grNamesArray4.length; i++) {
				gridHelper.addCellLabel(i+dz, grNamesArray4[i]).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
			}
			dz+=grNamesArray4.length;
		}
		
		gridHelper.addCellLabel(dz,"Итого").rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate2 + " - " + endDate2).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");dz++;
		gridHelper.addCellLabel(dz,beginDate1 + " - " + endDate1).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "5cm");
		
		
		dz++;
		
		// One labelled row, with the text in column 2 only, comes before the data rows.
		gridHelper.addRow();
		gridHelper.addCellLabel(2, "По плану").rowSpan(1).style(textAlignLeft).style(textWeightBold)
				.style("width", "5cm").style("verticalAlign", "middle");


		// The second query binds all eight parameters. Every row except the last is a detail row
		// and the last is the totals row, so the result must hold at least one row.
		List<Map<String, String>> data = getData(reportContext,division,beginDate,endDate,beginDate1,endDate1,beginDate2,endDate2,flag1);

		// Each detail row is appended before its cells are written. Its cells are written out of
		// column order (group sums before columns 1 to 5), which works because addCellLabel takes
		// an explicit column.
		for (int i = 0; i < data.size()-1; i++) {
			gridHelper.addRow();
			Map<String, String> record = data.get(i);
			String number = record.get("Номер");
			String organization = record.get("Наименование учреждения");
			String obem = record.get("Объем");
			String obem2 = record.get("Объем2");
			String obem1 = record.get("Объем1");
			
			String itogo01 = record.get("Гр1 - Итого");
			String itogo02 = record.get("Гр2 - Итого");
			String itogo03 = record.get("Гр3 - Итого");
			String itogo04 = record.get("Гр4 - Итого");

			String itogo11 = record.get("Гр1 - Итого1");
			String itogo12 = record.get("Гр2 - Итого1");
			String itogo13 = record.get("Гр3 - Итого1");
			String itogo14 = record.get("Гр4 - Итого1");
			
			String itogo21 = record.get("Гр1 - Итого2");
			String itogo22 = record.get("Гр2 - Итого2");
			String itogo23 = record.get("Гр3 - Итого2");
			String itogo24 = record.get("Гр4 - Итого2");
			
			// These four strings must be non-null for their row, because length() is called on
			// each below.
			String sum01= record.get("Гр1 - Нецелевое использование");
			String sum02= record.get("Гр2 - Неправомерные расходы");
			String sum03= record.get("Гр3 - Неэффективное использование");
			String sum04= record.get("Гр4 - Иные");
			

			// Суммы в формате "код=сумма<;>код=сумма"
			String[] grSumArray01  = null;
			// Each pair's code is looked up in the group's caption codes by linear search. A match
			// at index k puts the amount, divided by 100, at startIndexColumn1 + k, and a code
			// missing from the captions writes nothing. Example: codes ["K1","K2"] with the group
			// starting at 6 turn the pair "K2=2500" into "25.00" in column 7.
			if(sum01.length() > 0) {
				grSumArray01 = sum01.split("<;>");
				for (int j = 0; j < grSumArray01.length; j++) {
					String value = grSumArray01[j];
					// values[0] is the code and values[1] the amount; a pair without "=" has no
					// values[1] and throws.
					String[] values = value.split("=");
					for (int k = 0; k < grCodesArray1.length; k++) {
						if(values[0].equals(grCodesArray1[k])) {
							gridHelper.addCellLabel(startIndexColumn1 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
							// Stops at the first match, so a repeated caption code only ever gets
							// the value at its first position.
							break;
						}
					}
				}
			}
			
					
			// The same code-to-column matching for the second group, offset by startIndexColumn2;
			// the third and fourth groups repeat it with their own codes and start columns.
			String[] grSumArray02  = null;
			if(sum02.length() > 0) {
				grSumArray02 = sum02.split("<;>");
				for (int j = 0; j < grSumArray02.length; j++) {
					String value = grSumArray02[j];
					String[] values = value.split("=");
					for (int k = 0; k < grCodesArray2.length; k++) {
						if(values[0].equals(grCodesArray2[k])) {
							gridHelper.addCellLabel(startIndexColumn2 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
							break;
						}
					}
				}
			}
			
			String[] grSumArray03  = null;
			if(sum03.length() > 0) {
				grSumArray03 = sum03.split("<;>");
				for (int j = 0; j < grSumArray03.length; j++) {
					String value = grSumArray03[j];
					String[] values = value.split("=");
					for (int k = 0; k < grCodesArray3.length; k++) {
						if(values[0].equals(grCodesArray3[k])) {
							gridHelper.addCellLabel(startIndexColumn3 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
							break;
						}
					}
				}
			}
			
			String[] grSumArray04  = null;
			if(sum04.length() > 0) {
				grSumArray04 = sum04.split("<;>");
				for (int j = 0; j < grSumArray04.length; j++) {
					String value = grSumArray04[j];
					String[] values = value.split("=");
					for (int k = 0; k < grCodesArray4.length; k++) {
						if(values[0].equals(grCodesArray4[k])) {
							gridHelper.addCellLabel(startIndexColumn4 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
							break;
						}
					}
				}
			}
			
			String perechisleno = record.get("ПеречисленоВдоходБюджета");
			String proizvedeno = record.get("ПроизведеноУдержание");
			String predstDocumenty = record.get("ПредставленыДокументы");
			String ustrNarush = record.get("УстраненыНарушения");
									
			
			// Columns 1 to 5 of the detail row hold the row number, the organization and the three
			// volumes, shown unscaled (divisor 1).
			gridHelper.addCellLabel(1, number).rowSpan(1).style(textAlignCenter).style("width", "1cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(2, organization).rowSpan(1).style(textAlignJustify).style("width", "5cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(3, formatValue(obem,1)).rowSpan(1).style(textAlignCenter).style("width", "5cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(4, formatValue(obem2,1)).rowSpan(1).style(textAlignCenter).style("width", "5cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(5, formatValue(obem1,1)).rowSpan(1).style(textAlignCenter).style("width", "5cm").style("verticalAlign", "middle");
			
			
			// startIndexColumn + colSpan - 3 is the group's Итого column, the first of its three
			// fixed sub-columns. The "Итого2" value goes under the second-period title and
			// "Итого1" under the first-period title, matching header row 2, and all three are
			// divided by 100. Example: start 6 and colSpan 5 give columns 8, 9 and 10.
			dz = startIndexColumn1+colSpan1-3;
			gridHelper.addCellLabel(dz, formatValue(itogo01,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+1, formatValue(itogo21,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+2, formatValue(itogo11,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			
			dz = startIndexColumn2+colSpan2-3;
			gridHelper.addCellLabel(dz, formatValue(itogo02,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+1, formatValue(itogo22,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+2, formatValue(itogo12,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
					
			dz = startIndexColumn3+colSpan3-3;
			gridHelper.addCellLabel(dz, formatValue(itogo03,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+1, formatValue(itogo23,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+2, formatValue(itogo13,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
							
			dz = startIndexColumn4+colSpan4-3;
			gridHelper.addCellLabel(dz, formatValue(itogo04,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+1, formatValue(itogo24,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+2, formatValue(itogo14,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			
				
			// startIndexColumn4 + colSpan4 is the first trailing column; the four amounts fill it
			// and the next three columns, unscaled.
			dz = startIndexColumn4+colSpan4;
			gridHelper.addCellLabel(dz, formatValue(perechisleno,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+1, formatValue(proizvedeno,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+2, formatValue(predstDocumenty,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
			gridHelper.addCellLabel(dz+3, formatValue(ustrNarush,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");			
		}

		// The totals row comes from the last dataset row and reuses the detail layout, except that
		// it has no row number and its label spans columns 1 and 2.
		gridHelper.addRow();
		
		// Последняя запись - итоговая строка
		Map<String, String> record = data.get(data.size()-1);
		
		
		String organization = record.get("Наименование учреждения");
		String obem = record.get("Объем");
		String obem2 = record.get("Объем2");
		String obem1 = record.get("Объем1");
		
		String itogo01 = record.get("Гр1 - Итого");
		String itogo02 = record.get("Гр2 - Итого");
		String itogo03 = record.get("Гр3 - Итого");
		String itogo04 = record.get("Гр4 - Итого");

		String itogo11 = record.get("Гр1 - Итого1");
		String itogo12 = record.get("Гр2 - Итого1");
		String itogo13 = record.get("Гр3 - Итого1");
		String itogo14 = record.get("Гр4 - Итого1");
		
		String itogo21 = record.get("Гр1 - Итого2");
		String itogo22 = record.get("Гр2 - Итого2");
		String itogo23 = record.get("Гр3 - Итого2");
		String itogo24 = record.get("Гр4 - Итого2");
		
		String perechisleno = record.get("ПеречисленоВдоходБюджета");
		String proizvedeno = record.get("ПроизведеноУдержание");
		String predstDocumenty = record.get("ПредставленыДокументы");
		String ustrNarush = record.get("УстраненыНарушения");
				
		
		// colSpan(2) merges the number and name columns for the totals label.
		gridHelper.addCellLabel(1, organization).rowSpan(1).colSpan(2).style(textAlignJustify).style("width", "6cm").style("verticalAlign", "middle");
		
		gridHelper.addCellLabel(3, formatValue(obem,1)).rowSpan(1).style(textAlignCenter).style("width", "5cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(4, formatValue(obem2,1)).rowSpan(1).style(textAlignCenter).style("width", "5cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(5, formatValue(obem1,1)).rowSpan(1).style(textAlignCenter).style("width", "5cm").style("verticalAlign", "middle");
		
		// Same Итого and period column positions as in the detail rows, each divided by 100.
		dz = startIndexColumn1+colSpan1-3;
		gridHelper.addCellLabel(dz, formatValue(itogo01,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+1, formatValue(itogo21,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+2, formatValue(itogo11,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		
		dz = startIndexColumn2+colSpan2-3;
		gridHelper.addCellLabel(dz, formatValue(itogo02,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+1, formatValue(itogo22,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+2, formatValue(itogo12,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
				
		dz = startIndexColumn3+colSpan3-3;
		gridHelper.addCellLabel(dz, formatValue(itogo03,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+1, formatValue(itogo23,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+2, formatValue(itogo13,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
						
		dz = startIndexColumn4+colSpan4-3;
		gridHelper.addCellLabel(dz, formatValue(itogo04,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+1, formatValue(itogo24,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+2, formatValue(itogo14,100)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		
		dz = startIndexColumn4+colSpan4;
		gridHelper.addCellLabel(dz, formatValue(perechisleno,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+1, formatValue(proizvedeno,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+2, formatValue(predstDocumenty,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		gridHelper.addCellLabel(dz+3, formatValue(ustrNarush,1)).rowSpan(1).style(textAlignCenter).style("width", "4cm").style("verticalAlign", "middle");
		
		// The group sums of the totals row are read after its other cells; the order does not
		// matter, because every cell carries an explicit column.
		String sum01= record.get("Гр1 - Нецелевое использование");
		String sum02= record.get("Гр2 - Неправомерные расходы");
		String sum03= record.get("Гр3 - Неэффективное использование");
		String sum04= record.get("Гр4 - Иные");
		

		// Same code-to-column matching as in the detail rows, scaled by 100; each sum string must
		// be non-null.
		String[] grSumArray01  = null;
		if(sum01.length() > 0) {
			grSumArray01 = sum01.split("<;>");
			for (int j = 0; j < grSumArray01.length; j++) {
				String value = grSumArray01[j];
				String[] values = value.split("=");
				for (int k = 0; k < grCodesArray1.length; k++) {
					if(values[0].equals(grCodesArray1[k])) {
						gridHelper.addCellLabel(startIndexColumn1 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
						break;
					}
				}
			}
		}
		
				
		String[] grSumArray02  = null;
		if(sum02.length() > 0) {
			grSumArray02 = sum02.split("<;>");
			for (int j = 0; j < grSumArray02.length; j++) {
				String value = grSumArray02[j];
				String[] values = value.split("=");
				for (int k = 0; k < grCodesArray2.length; k++) {
					if(values[0].equals(grCodesArray2[k])) {
						gridHelper.addCellLabel(startIndexColumn2 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
						break;
					}
				}
			}
		}
		
		String[] grSumArray03  = null;
		if(sum03.length() > 0) {
			grSumArray03 = sum03.split("<;>");
			for (int j = 0; j < grSumArray03.length; j++) {
				String value = grSumArray03[j];
				String[] values = value.split("=");
				for (int k = 0; k < grCodesArray3.length; k++) {
					if(values[0].equals(grCodesArray3[k])) {
						gridHelper.addCellLabel(startIndexColumn3 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
						break;
					}
				}
			}
		}
		
		String[] grSumArray04  = null;
		if(sum04.length() > 0) {
			grSumArray04 = sum04.split("<;>");
			for (int j = 0; j < grSumArray04.length; j++) {
				String value = grSumArray04[j];
				String[] values = value.split("=");
				for (int k = 0; k < grCodesArray4.length; k++) {
					if(values[0].equals(grCodesArray4[k])) {
						gridHelper.addCellLabel(startIndexColumn4 + k, formatValue(values[1],100)).rowSpan(1).style(textVerticalAlignCenter).style(textAlignCenter).style("width", "4cm");
						break;
					}
				}
			}
		}
		
		// Called once, after every cell of every row and all its spans have been set.
		gridHelper.processSpans();
	}

	/**
	 * Wraps the four values in input ParameterDefinitions and runs the "Заголовки" dataset through
	 * the inherited getData. BIRT and ODA errors are rethrown as ScriptException with the cause
	 * attached.
	 */
	private List<Map<String, String>> getGridCaptions(IReportContext reportContext,String division,String beginDate,String endDate,String flag1) throws ScriptException{

		// Type code 5 is passed as it stands; the name and native name are both the report
		// parameter's name, and the default input value carries the value to bind.
		ParameterDefinition pDivision = new ParameterDefinition("Подразделение", 5);
		pDivision.setNativeName("Подразделение");
		pDivision.setInputMode(true);
		pDivision.setDefaultInputValue(division);
		
		ParameterDefinition pBeginDate = new ParameterDefinition("ДатаНачала", 5);
		pBeginDate.setNativeName("ДатаНачала");
		pBeginDate.setInputMode(true);
		pBeginDate.setDefaultInputValue(beginDate);

		
		ParameterDefinition pEndDate = new ParameterDefinition("ДатаОкончания", 5);
		pEndDate.setNativeName("ДатаОкончания");
		pEndDate.setInputMode(true);
		pEndDate.setDefaultInputValue(endDate);
		
		
		ParameterDefinition pFlag1 = new ParameterDefinition("Flag1", 5);
		pFlag1.setNativeName("Flag1");
		pFlag1.setInputMode(true);
		pFlag1.setDefaultInputValue(flag1);		

		
		try {
			return getData("Заголовки", reportContext, Arrays.asList(pDivision,pBeginDate,pEndDate,pFlag1));
		} catch (BirtException | OdaException e) {
			throw new ScriptException("Ошибка получения данных датасета", e);
		}
	}
	
	/**
	 * Same binding as getGridCaptions, with the four extra date parameters added, and runs the
	 * "Данные" dataset. All arguments are plain Strings, so a swapped argument order in the call
	 * from onPrepare would still compile; the order must follow this signature.
	 */
	private List<Map<String, String>> getData(IReportContext reportContext,String division,String beginDate,String endDate,
			String beginDate1,String endDate1,String beginDate2,String endDate2,String flag1) throws ScriptException{
		
		ParameterDefinition pDivision = new ParameterDefinition("Подразделение", 5);
		pDivision.setNativeName("Подразделение");
		pDivision.setInputMode(true);
		pDivision.setDefaultInputValue(division);
		
		ParameterDefinition pBeginDate = new ParameterDefinition("ДатаНачала", 5);
		pBeginDate.setNativeName("ДатаНачала");
		pBeginDate.setInputMode(true);
		pBeginDate.setDefaultInputValue(beginDate);

		
		ParameterDefinition pEndDate = new ParameterDefinition("ДатаОкончания", 5);
		pEndDate.setNativeName("ДатаОкончания");
		pEndDate.setInputMode(true);
		pEndDate.setDefaultInputValue(endDate);
		
		ParameterDefinition pBeginDate1 = new ParameterDefinition("ДатаНачала1", 5);
		pBeginDate1.setNativeName("ДатаНачала1");
		pBeginDate1.setInputMode(true);
		pBeginDate1.setDefaultInputValue(beginDate1);
		
		ParameterDefinition pEndDate1 = new ParameterDefinition("ДатаОкончания1", 5);
		pEndDate1.setNativeName("ДатаОкончания1");
		pEndDate1.setInputMode(true);
		pEndDate1.setDefaultInputValue(endDate1);
		
		ParameterDefinition pBeginDate2 = new ParameterDefinition("ДатаНачала2", 5);
		pBeginDate2.setNativeName("ДатаНачала2");
		pBeginDate2.setInputMode(true);
		pBeginDate2.setDefaultInputValue(beginDate2);
		
		ParameterDefinition pEndDate2 = new ParameterDefinition("ДатаОкончания2", 5);
		pEndDate2.setNativeName("ДатаОкончания2");
		pEndDate2.setInputMode(true);
		pEndDate2.setDefaultInputValue(endDate2);
		
		ParameterDefinition pFlag1 = new ParameterDefinition("Flag1", 5);
		pFlag1.setNativeName("Flag1");
		pFlag1.setInputMode(true);
		pFlag1.setDefaultInputValue(flag1);
		
		try {
			return getData("Данные", reportContext, Arrays.asList(pDivision,pBeginDate,pEndDate,pBeginDate1,pEndDate1,pBeginDate2,pEndDate2,pFlag1));
		} catch (BirtException | OdaException e) {
			throw new ScriptException("Ошибка получения данных датасета", e);
		}
		
	}


}
