/*
 * Builds a bordered grid at prepare time and attaches it to the body of the report design. The
 * grid is filled from the "Данные" dataset, queried with the comma-separated "Годы" report
 * parameter. onPrepare first fetches the rows through getGridData and sizes the grid from the
 * number of listed years. It then writes a two-row header, followed by seven body rows whose
 * values come from keys p1 to p7 of each data row. Styles come from the static StyleInfo
 * constants, and processSpans is called once after every cell is placed.
 */
package ru.ralvotec.birt.ksp.eventhandler;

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

public class ObemProverennogoFinHandler extends BaseKspReportEventHandler
{
	@Override
	public void onPrepare(IReportContext reportContext) throws ScriptException
	{
		super.onPrepare(reportContext);
		// The parameter must be non-null: it is passed to the query and is also split on commas to
		// size the grid.
		var Years = (String) reportContext.getParameterValue("Годы");
		var data = getGridData(reportContext, Years);

		// One label column, one column per listed year and one more. For "2021,2022" this gives 4
		// columns, so each loop below runs 3 times and reads data rows 0 to 2. The dataset must
		// return at least as many rows as years plus one, or data.get throws
		// IndexOutOfBoundsException.
		int columnNum = 1 + Years.split(",").length + 1;
		// The grid starts with a single row, and further rows come from gridHelper.addRow. It is
		// created through the context's design handle and attached below to the body of the
		// runnable's module.
		GridHandle gridHandle = reportContext.getDesignHandle().getElementFactory().newGridItem("DataGrid", columnNum, 1);
		try
		{
			((ReportDesignHandle) reportContext.getReportRunnable().getDesignHandle().getModuleHandle()).getBody().add(gridHandle);
		}
		catch (ContentException | NameException e)
		{
			// Content and naming failures while attaching the grid are rethrown unchecked rather
			// than as ScriptException.
			throw new RuntimeException(e);
		}

		GridHelper gridHelper = GridHelper.of(gridHandle);
		// borderStyle is handed to allCellsStyle before any label is placed. The body cells below
		// set their own 8pt font size, while the "Итого" row sets none.
		gridHelper.allCellsStyle(borderStyle);

		// This first header cell spans both header rows, so the header loop places labels only
		// from column 2 onward.
		gridHelper.addCellLabel(1, "Источник финансирования")
				.rowSpan(2)
				.style(textVerticalAlignCenter).style(textAlignCenter)
				.style("width", "4cm");

		gridHelper.addRow();

		// Each pass fills one data column: row 1 gets the "Период" value of data row i and row 2
		// the unit label, so column i + 2 always shows data row i.
		for (int i = 0; i < columnNum - 1; i++)
		{
			gridHelper.moveToRow(1);
			Map<String, String> item = data.get(i);
			String value = item.get("Период");
			gridHelper.addCellLabel(i + 2, value)
					.rowSpan(1)
					.style(textVerticalAlignCenter).style(textAlignCenter)
					.style("width", "4cm");

			gridHelper.moveToRow(2);
			gridHelper.addCellLabel(i + 2, "тыс. руб.")
					.rowSpan(1)
					.style(textVerticalAlignCenter).style(textAlignCenter)
					.style("width", "4cm");
		}

		// The header loop switched between rows 1 and 2, so the body rows are appended after the
		// last header row.
		gridHelper.moveToLastRow();
		gridHelper.addRow();

		// Each body row pairs a fixed source label in column 1 with one key of the data rows: p1
		// here, then p2 to p6 in order.
		gridHelper.addCellLabel(1, "Бюджет субъекта")
				.rowSpan(1)
				.style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("fontSize", "8pt").style("paddingLeft", "3px");

		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p1");
			gridHelper.addCellLabel(i + 2, value)
					.rowSpan(1).style(textAlignCenter)
					.style("width", "3cm")
					.style("fontSize", "8pt").style("verticalAlign", "middle");
		}
		gridHelper.addRow();

		gridHelper.addCellLabel(1, "Бюджет муниципального образования")
				.rowSpan(1).style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("fontSize", "8pt").style("paddingLeft", "3px");

		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p2");
			gridHelper.addCellLabel(i + 2, value).rowSpan(1).style(textAlignCenter)
					.style("width", "3cm")
					.style("fontSize", "8pt").style("verticalAlign", "middle");
		}
		gridHelper.addRow();

		gridHelper.addCellLabel(1, "Федеральный бюджет").rowSpan(1).style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("fontSize", "8pt").style("paddingLeft", "3px");
		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p3");
			gridHelper.addCellLabel(i + 2, value).rowSpan(1).style(textAlignCenter)
					.style("width", "3cm")
					.style("fontSize", "8pt").style("verticalAlign", "middle");
		}
		gridHelper.addRow();

		gridHelper.addCellLabel(1, "Бюджет ТФОМС").rowSpan(1).style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("fontSize", "8pt").style("paddingLeft", "3px");
		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p4");
			gridHelper.addCellLabel(i + 2, value).rowSpan(1).style(textAlignCenter)
					.style("width", "3cm")
					.style("fontSize", "8pt").style("verticalAlign", "middle");
		}
		gridHelper.addRow();

		gridHelper.addCellLabel(1, "Предпринимательская деятельность")
				.rowSpan(1).style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("fontSize", "8pt").style("paddingLeft", "3px");
		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p5");
			gridHelper.addCellLabel(i + 2, value).rowSpan(1).style(textAlignCenter)
					.style("width", "3cm")
					.style("fontSize", "8pt").style("verticalAlign", "middle");
		}
		gridHelper.addRow();

		gridHelper.addCellLabel(1, "Иные поступления")
				.rowSpan(1).style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("fontSize", "8pt").style("paddingLeft", "3px");
		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p6");
			gridHelper.addCellLabel(i + 2, value).rowSpan(1).style(textAlignCenter)
					.style("width", "3cm").style("fontSize", "8pt").style("verticalAlign", "middle");
		}
		gridHelper.addRow();

		// The totals row takes key p7 and, unlike the rows above, sets no 8pt font size on its
		// cells.
		gridHelper.addCellLabel(1, "Итого").rowSpan(1).style(textVerticalAlignCenter).style(textAlignLeft)
				.style("width", "3cm").style("paddingLeft", "3px");
		for (int i = 0; i < columnNum - 1; i++)
		{
			Map<String, String> item = data.get(i);
			String value = item.get("p7");
			gridHelper.addCellLabel(i + 2, value).rowSpan(1).style(textAlignCenter)
					.style("width", "3cm").style("verticalAlign", "middle");
		}

		// Called once, after all rows exist and every cell has had rowSpan set.
		gridHelper.processSpans();
	}

	/**
	 * Runs the "Данные" dataset with a single input parameter "Годы" whose default input value is
	 * the raw parameter text. It returns one map per result row through the inherited getData.
	 */
	private List<Map<String, String>> getGridData(IReportContext reportContext, String Years) throws ScriptException
	{
		// data type 5: string
		ParameterDefinition pYears = new ParameterDefinition("Годы", 5);
		pYears.setNativeName("Годы");
		pYears.setInputMode(true);
		pYears.setDefaultInputValue(Years);

		try
		{
			return getData("Данные", reportContext, Arrays.asList(pYears));
		}
		catch (BirtException | OdaException e)
		{
			// Dataset and ODA failures are wrapped so the method throws only ScriptException,
			// matching onPrepare's signature.
			throw new ScriptException("Ошибка получения данных датасета", e);
		}
	}
	/**
	 * Static style constants shared by every cell and handler instance. They are initialised when
	 * the class loads, so onPrepare can use them even though they are declared below it.
	 */
	private static final GridHelper.StyleInfo textAlignCenter = GridHelper.StyleInfo.of("textAlign", "center");
	private static final GridHelper.StyleInfo textAlignLeft = GridHelper.StyleInfo.of("textAlign", "left");
	private static final GridHelper.StyleInfo textVerticalAlignCenter = GridHelper.StyleInfo.of("verticalAlign", "middle");
	/**
	 * Base style for every cell: a 1px solid line on all four sides, plus 10pt Arial.
	 */
	private static final GridHelper.StyleInfo borderStyle = GridHelper.StyleInfo.of("borderTopWidth", "1px")
			.add("borderTopStyle", "solid")
			.add("borderBottomWidth", "1px")
			.add("borderBottomStyle", "solid")
			.add("borderLeftWidth", "1px")
			.add("borderLeftStyle", "solid")
			.add("borderRightWidth", "1px")
			.add("borderRightStyle", "solid")
			.add("fontSize", "10pt")
			.add("fontFamily", "Arial");
}
