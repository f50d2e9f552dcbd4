/*
 * Fills the existing grid named "Таблица" at prepare time with a work plan read from the "Данные"
 * dataset for the RecordId report parameter. onPrepare groups the rows into nested
 * insertion-ordered maps (target, object, question, procedure) and then walks them. It appends
 * rows through addRow, places labels with addCellLabel, and sets column and row spans so that
 * shared values merge vertically. Each appended row gets 1px borders. getData opens the connection
 * and reads every result row into a column-name map, then closes the result set, query and
 * connection.
 */
package ru.ralvotec.birt.ksp.eventhandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.elements.GridItem;
import org.eclipse.birt.report.model.elements.TableRow;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.StimateOdaConnectionHelper;
import ru.ralvotec.utils.StringUtils;

public class WorkPlanReportEventHandler extends ReportEventAdapter
{
	/**
	 * Object, question, procedure and the four procedure fields give seven columns, so a full row
	 * has seven cells and each procedure needs GRID_COL_COUNT - 3 = 4 value slots.
	 */
	private static final int GRID_COL_COUNT = 7;
	/**
	 * Slot indexes into the four-value array kept per procedure; the same order is used for the
	 * data cells, which start one cell past the procedure name.
	 */
	private static final int CUSTOMER = 0;
	private static final int BEGIN_DATE = 1;
	private static final int END_DATE = 2;
	private static final int DATE = 3;

	@Override
	public void onPrepare(IReportContext reportContext) throws ScriptException
	{
		super.onPrepare(reportContext);
		try
		{
			List<Map<String, String>> data = getGridData(reportContext);
			// The nesting is target → object → question → procedure → four field values.
			// LinkedHashMap keeps keys in the order they first appear in the dataset, and that
			// order becomes the row order of the grid.
			Map<String, Map<String, Map<String, Map<String, String[]>>>> targetMap = new LinkedHashMap<>();
			Map<String, String> targetCriterions = new LinkedHashMap<>();

			for(Map<String, String> row : data)
			{
				String target = row.get("Цель");
				String targetCriterion=row.get("Цель_Критерий");
				String obj = row.get("НаименованиеОК");
				String ask = row.get("Вопрос");
				String proc = row.get("Процедура");
				if (!targetMap.containsKey(target))
					targetMap.put(target, new LinkedHashMap<>());
				// Criteria from all rows of a target are combined by mergeStrings with ";" as
				// separator, starting from null for the first one. Rows without a criterion add
				// nothing.
				if (targetCriterion != null) {
					String crits = targetCriterions.get(target);
					targetCriterions.put(target, StringUtils.mergeStrings(crits, targetCriterion, ";"));
				}
				var objMap= targetMap.get(target);
				if (!objMap.containsKey(obj)) {
					objMap.put(obj, new LinkedHashMap<>());
				}
				var askMap = objMap.get(obj);
				if (!askMap.containsKey(ask)) {
					askMap.put(ask, new LinkedHashMap<>());
				}
				var procMap = askMap.get(ask);
				if (!procMap.containsKey(proc)) {
					procMap.put(proc, new String[GRID_COL_COUNT - 3]);
				}
				var procData=procMap.get(proc);
				// Rows repeating the same target, object, question and procedure are merged by
				// appending with "; ", so employees A then B give "A; B". A null first value
				// leaves the slot null, so the next row replaces it rather than appending.
				procData[CUSTOMER] = procData[CUSTOMER] == null ? row.get("Сотрудник") : procData[CUSTOMER] + "; " + row.get("Сотрудник");
				procData[BEGIN_DATE] = procData[BEGIN_DATE] == null ? row.get("ДатаНачала") : procData[BEGIN_DATE] + "; " + row.get("ДатаНачала");
				procData[END_DATE] = procData[END_DATE] == null ? row.get("ДатаОкончания") : procData[END_DATE] + "; " + row.get("ДатаОкончания");
				procData[DATE] = procData[DATE] == null ? row.get("ДатаПредоставления") : procData[DATE] + "; " + row.get("ДатаПредоставления");
			}

			// New rows are appended after any rows the grid already has; getRows().getCount()
			// below is then the 1-based index of the row just appended.
			GridHandle gridHandle = (GridHandle) reportContext.getDesignHandle().findElement("Таблица");
			if(gridHandle == null)
				throw new RuntimeException("Не найден елемент отчета Grid с именем \"Таблица\"");
			int targetNum = 1;
			for (var targetData : targetMap.entrySet())
			{
				// Target row: six cells, with the second spanning two columns, so the row fills
				// the seven-column width and cell 1 stays empty.
				addRow(gridHandle, GRID_COL_COUNT - 1);
				String target = targetData.getKey();
				addCellLabel(gridHandle, gridHandle.getRows().getCount(), 2, String.format("Цель %s. %s", targetNum, target))
						.setColumnSpan(2);
				for (var objData : targetData.getValue().entrySet())
				{
					// The first row of each object has all seven cells: object, first question,
					// first procedure and its four fields.
					addRow(gridHandle, GRID_COL_COUNT);
					CellHandle objCellHandle = addCellLabel(gridHandle, gridHandle.getRows().getCount(), 1, objData.getKey());
					int askNum = 0;
					int procCount = 0;
					for (var ask : objData.getValue().entrySet())
					{
						// Later questions start a row of six cells, because the object cell above
						// spans into it.
						if (++askNum > 1)
							addRow(gridHandle, GRID_COL_COUNT - 1);
						int askCol = askNum == 1 ? 2 : 1;
						CellHandle askCellHandle = addCellLabel(gridHandle, gridHandle.getRows().getCount(), askCol, askNum + ". " + ask.getKey());
						int procNum = 0;
						for (var proc : ask.getValue().entrySet())
						{
							// Later procedures of a question get five cells, because both the
							// object and question cells span into them.
							if (++procNum > 1)
								addRow(gridHandle, GRID_COL_COUNT - 2);
							// cells spanned from the rows above shift the column index to the left
							int procCol =
									askNum == 1 && procNum == 1
											? 3
											: procNum == 1
											? 2
											: 1;
							// Procedure name then its four fields in consecutive cells; procCol +
							// 4 lands on the last cell of a 7-, 6- or 5-cell row respectively.
							addCellLabel(gridHandle, gridHandle.getRows().getCount(), procCol, proc.getKey());
							addCellLabel(gridHandle, gridHandle.getRows().getCount(), procCol + 1, proc.getValue()[CUSTOMER]);
							addCellLabel(gridHandle, gridHandle.getRows().getCount(), procCol + 2, proc.getValue()[BEGIN_DATE]);
							addCellLabel(gridHandle, gridHandle.getRows().getCount(), procCol + 3, proc.getValue()[END_DATE]);
							addCellLabel(gridHandle, gridHandle.getRows().getCount(), procCol + 4, proc.getValue()[DATE]);
						}
						// Spans are set after the inner loops, once the counts are known. For an
						// object whose question A has two procedures and question B one, A spans 2
						// rows, B spans 1, and the object cell spans 3 rows, covering the 7-, 5-
						// and 6-cell rows appended.
						askCellHandle.setRowSpan(procNum);
						procCount += procNum;
					}
					objCellHandle.setRowSpan(procCount);
				}
				if(targetCriterions.containsKey(target))
				{
					String crit = targetCriterions.get(target);
					if(StringUtils.isNotEmpty(crit))
					{
						// Each ";" in the merged criteria becomes a line break in the label, and
						// the text ends with a period.
						crit = String.format("Критерии по цели %s: \n %s.",targetNum, crit.replace(";", ";\n"));
						addRow(gridHandle, GRID_COL_COUNT - 1);
						addCellLabel(gridHandle, gridHandle.getRows().getCount(), 2, crit)
								.setColumnSpan(2);
					}
				}
				targetNum++;
			}
			// Set once on the grid after all rows have been added.
			gridHandle.setProperty("fontSize", "12pt");
		}
		catch (BirtException | OdaException e)
		{
			// Data and design failures are rethrown unchecked rather than as ScriptException.
			throw new RuntimeException(e);
		}
	}

	public void beforeRender(IReportContext reportContext) throws ScriptException
	{
	}

	/**
	 * Puts a new unnamed label into the cell at a 1-based row and cell position, and returns that
	 * cell so callers can set its spans. The position counts cells actually in the row, not grid
	 * columns.
	 */
	private CellHandle addCellLabel(GridHandle gridHandle, int row, int column, String labelText) throws SemanticException
	{
		CellHandle cell = gridHandle.getCell(row, column);
		LabelHandle lbl = gridHandle.getElementFactory().newLabel(null);
		lbl.setText(labelText);
		// slot 0: cell content
		cell.addElement(lbl, 0);
		// Keeps the label from being split across pages.
		lbl.setProperty("pageBreakInside", "avoid");
		return cell;
	}

	/**
	 * Appends a row with cellCount cells directly to the grid element's row slot, then borders its
	 * cells. Callers pass 7, 6 or 5 depending on how many cells above span into the new row.
	 */
	private void addRow(GridHandle gridHandle, int cellCount) throws SemanticException
	{
		GridItem grid = (GridItem) gridHandle.getElement();
		TableRow row = (TableRow) gridHandle.getElementFactory().newTableRow(cellCount).getElement();
		// slot 1: grid rows
		grid.add(row, 1);
		gridRowCellsBorder1px(gridHandle, gridHandle.getRows().getCount());
		row.setProperty("pageBreakInside", "avoid");
	}

	/**
	 * Borders the cells of the grid's last row. The loop tries all seven positions and skips null
	 * cells, so rows with five or six cells are handled.
	 */
	private void gridRowCellsBorder1px(GridHandle gridHandle, int row) throws SemanticException
	{
		for (int col = 1; col <= GRID_COL_COUNT; ++col)
		{
			CellHandle cell = gridHandle.getCell(gridHandle.getRows().getCount(), col);
			if(cell != null)
				border1px(cell);
		}
	}

	private void border1px(DesignElementHandle cell) throws SemanticException
	{
		cell.setProperty("borderTopWidth", "1px");
		cell.setProperty("borderTopStyle", "solid");
		cell.setProperty("borderBottomWidth", "1px");
		cell.setProperty("borderBottomStyle", "solid");
		cell.setProperty("borderLeftWidth", "1px");
		cell.setProperty("borderLeftStyle", "solid");
		cell.setProperty("borderRightWidth", "1px");
		cell.setProperty("borderRightStyle", "solid");
	}

	/**
	 * Queries the "Данные" dataset of "KSP Data Source" with an integer RecordId input parameter
	 * taken from the report parameter of the same name. That parameter must be non-null, since
	 * toString is called on it.
	 */
	public List<Map<String, String>> getGridData(IReportContext reportContext) throws BirtException, OdaException
	{
		// data type 2: integer
		ParameterDefinition param = new ParameterDefinition("RecordId", 2);
		param.setNativeName("RecordId");
		param.setInputMode(true);
		param.setDefaultInputValue(reportContext.getParameterValue("RecordId").toString());

		return getData("KSP Data Source","Данные", reportContext, Arrays.asList(param));
	}

	/**
	 * Returns one HashMap per result row, keyed by column name, with values read through
	 * getString. An empty result gives an empty list, and a repeated column name keeps the later
	 * column's value.
	 */
	public List<Map<String, String>> getData(String dataSourceName, String dataSetName, IReportContext reportContext, List<ParameterDefinition> params) throws BirtException, OdaException
	{
		StimateOdaConnectionHelper connection = new StimateOdaConnectionHelper(reportContext, dataSourceName);
		connection.open();
		IQuery query;
		// The connection is closed if query creation fails; past this point the result set, query
		// and connection are closed whether executing and reading succeed or throw.
		try {
			query = connection.createAblQuery(dataSetName, params);
		} catch (Exception e) {
			connection.close();
			throw e;
		}

		List<Map<String, String>> result = new ArrayList<>();
		try {
			IResultSet rs = query.executeQuery();
			try {
				while (rs.next())
				{
					// Metadata is fetched again for every row; the column loop is 1-based,
					// matching the ODA column indexes.
					IResultSetMetaData resultMetaData = rs.getMetaData();
					Map<String, String> values = new HashMap<>();
					for (int i = 1; i <= resultMetaData.getColumnCount(); i++)
					{
						String name = resultMetaData.getColumnName(i);
						values.put(name, rs.getString(i));
					}
					result.add(values);
				}
			} finally {
				rs.close();
			}
		} finally {
			try {
				query.close();
			} finally {
				connection.close();
			}
		}

		return result;
	}
}
