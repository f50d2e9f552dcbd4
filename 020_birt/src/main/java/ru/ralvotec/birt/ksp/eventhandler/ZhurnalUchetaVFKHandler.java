/*
 * Builds, while the report is being prepared, a ten-column journal grid for the record named by
 * the RecordId parameter, followed by an empty label and a three-row signature grid, all added to
 * the report body in that order. onPrepare reads three datasets, each filtered by the same
 * RecordId: procedures, operation rows linked to them by key, and the signature parameters. For
 * each procedure it writes a title row, a header row and a column-number row, then every operation
 * whose procedure key matches. A single curRow counter holds the next free row of the journal
 * grid.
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
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.GridHelper;
import ru.ralvotec.birt.utils.GridHelper.StyleInfo;

public class ZhurnalUchetaVFKHandler extends BaseKspReportEventHandler {
	
	/**
	 * Shared, immutable style fragments applied cell by cell through GridHelper.style; being
	 * static, one instance serves every handler.
	 */
	private static final StyleInfo textAlignCenter = StyleInfo.of("textAlign", "center");
	private static final StyleInfo textAlignLeft = StyleInfo.of("textAlign", "left");
	private static final StyleInfo textAlignRight = StyleInfo.of("textAlign", "right");
	private static final StyleInfo textAlignJustify = StyleInfo.of("textAlign", "justify");
	private static final StyleInfo textVerticalAlignCenter = StyleInfo.of("verticalAlign", "middle");
	private static final StyleInfo textWeightBold = StyleInfo.of("fontWeight", "bold");
	private static final String header1="Дата";
	private static final String header2="Наименование операции";
	private static final String header3="Код операции";
	private static final String header4="Должностное лицо, ответственное за выполнение операции";
	private static final String header5="Должностное лицо, осуществляющее контрольное действие";
	private static final String header6="Характеристики контрольного действия";
	private static final String header7="Результаты контрольного действия";
	private static final String header8="Сведения о причинах возникновения недостатков (нарушений)";
	private static final String header9="Предлагаемые меры по устранению недостатков (нарушений), причин их возникновения";
	private static final String header10="Отметка об устранении";
	
	private String formatValue(String sum, Integer divisor) 	{
		if (sum == null) return "";
		if (sum.length() == 0) return "";
		if (sum.matches("0")) return "";
		Double d = Double.valueOf(sum);
		if (divisor != null) d = d/divisor;
		DecimalFormat df = new DecimalFormat("#,###.00");
		return df.format(d);
	}
	
	/**
	 * Thin solid border on all four sides with 10pt Times New Roman; every cell of the journal
	 * grid gets it before any label is written, so cells left without a label still show a border.
	 */
	private static final StyleInfo borderStyle1 = StyleInfo.of("borderTopWidth", "1px")
			.add("borderTopStyle", "solid")
			.add("borderBottomWidth", "1px")
			.add("borderBottomStyle", "solid")
			.add("borderLeftWidth", "1px")
			.add("borderLeftStyle", "solid")
			.add("borderRightWidth", "1px")
			.add("borderRightStyle", "solid")
			.add("fontSize","10pt")
			.add("fontFamily","Times New Roman");
	
	/**
	 * Borderless 12pt Times New Roman style for the signature grid, which should not look like a
	 * table.
	 */
	private static final StyleInfo borderStyle2 = StyleInfo.of("borderTopWidth", "0px")
			.add("borderTopStyle", "none")
			.add("borderBottomWidth", "0px")
			.add("borderBottomStyle", "none")
			.add("borderLeftWidth", "0px")
			.add("borderLeftStyle", "none")
			.add("borderRightWidth", "0px")
			.add("borderRightStyle", "none")
			.add("fontSize","12pt")
			.add("fontFamily","Times New Roman");
		
	@Override
	public void onPrepare(IReportContext reportContext) throws ScriptException {
		// The base preparation runs first, before any dataset is read.
		super.onPrepare(reportContext);	
		// The parameter is cast directly, so a non-String value fails here with
		// ClassCastException; a null value is passed on unchanged to all three dataset queries.
		String recordId = (String) reportContext.getParameterValue("RecordId");
		List<Map<String,String>> procedures = getProcedures(reportContext,recordId);
		List<Map<String,String>> dataProcedure = getData(reportContext,recordId);
					
		//grid 10columns
		int countRows = procedures.size()*3+dataProcedure.size();
			
		// The grid is sized up front to 10 columns and countRows rows, and its cells are then
		// filled by row and column index.
		GridHandle gridHandle =reportContext
						.getDesignHandle()
						.getElementFactory()
						.newGridItem("DataGrid",10,countRows);
			
			
			// Failing to attach the grid to the body, for instance through a name clash with
			// "DataGrid", stops preparation with an unchecked exception.
			try {
				((ReportDesignHandle)reportContext.getReportRunnable()
						.getDesignHandle().getModuleHandle())
						.getBody().add(gridHandle);
			} catch (ContentException | NameException e) {
				throw new RuntimeException(e);
			}
			

			GridHelper gridHelper = GridHelper.of(gridHandle);
			gridHelper.allCellsStyle(borderStyle1);
			// Rows are numbered from 1, as are the columns passed to addCellLabel.
			int curRow =1;
		
		// Procedures are numbered in dataset order, so the first one is titled "1. " followed by
		// its name; a missing name gives "1. null" through string concatenation.
		for (int i=0;i<procedures.size(); i++) {
				Map<String, String> record = procedures.get(i);
				String procName = String.valueOf(i+1)+". "+record.get("Процедура");
				String key = record.get("Ключ");
				// The title spans all 10 columns of its row.
				gridHelper.addCellLabel(curRow, 1, procName).colSpan(10)
						.style(textVerticalAlignCenter).style(textAlignLeft).style("width","100%")
						.style("fontSize","11pt").style("fontWeight","bold");
				//header
				
				curRow++;
				gridHelper.addCellLabel(curRow, 1, header1).colSpan(1)
					.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
					.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 2, header2).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 3, header3).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 4, header4).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 5, header5).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 6, header6).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 7, header7).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 8, header8).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 9, header9).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				gridHelper.addCellLabel(curRow, 10, header10).colSpan(1)
				.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
				.style("fontSize","10pt");
				
				curRow++;
				// Writes the numbers 1 through 10, one per column, as a bold 9pt numbering row
				// under the headers.
				for (int j=1;j<11; j++) {
					gridHelper.addCellLabel(curRow, j, String.valueOf(j)).colSpan(1)
					.style(textVerticalAlignCenter).style(textAlignCenter).style("width","10%")
					.style("fontSize","9pt").style("fontWeight","bold");
				}
				
			curRow++;
			// The whole operation list is scanned once per procedure, so operations keep their
			// dataset order within each procedure, and an operation whose key matches no procedure
			// is never written.
			for (int j=0;j<dataProcedure.size(); j++) {
					Map<String, String> recordProcedure = dataProcedure.get(j);
					String keyOp = recordProcedure.get("Ключ процедуры");
					// keyOp is compared literally with key.
					// Also, a null "Ключ" value throws NullPointerException here; a null
					// "Ключ процедуры" value does not match.
					if (key.equals(keyOp)) {
						String field1 = recordProcedure.get("Дата операции");
						String field2 = recordProcedure.get("Наименование операции");
						String field3 = recordProcedure.get("Код операции");
						String field4 = recordProcedure.get("Должностное лицо1");
						String field5 = recordProcedure.get("Должностное лицо2");
						String field6 = recordProcedure.get("Характеристики");
						String field7 = recordProcedure.get("Результаты");
						String field8 = recordProcedure.get("Сведения");
						String field9 = recordProcedure.get("Предлагаемые меры");
						String field10 = recordProcedure.get("Отметка об устранении");

						// Data cells are centred horizontally but, unlike the header cells, are
						// not given middle vertical alignment.
						gridHelper.addCellLabel(curRow, 1, field1).colSpan(1)
								.style(textAlignCenter).style("width","10%")
								.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 2, field2).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 3, field3).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 4, field4).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 5, field5).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 6, field6).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 7, field7).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 8, field8).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 9, field9).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");
						gridHelper.addCellLabel(curRow, 10, field10).colSpan(1)
						.style(textAlignCenter).style("width","10%")
						.style("fontSize","10pt");

						// The row only advances when an operation was written, so rows for
						// non-matching operations are not used up.
						curRow++;
					}
				}
				
				
			}

			// Runs once, after every cell and colSpan of the journal grid has been set.
			gridHelper.processSpans();

			try {
				// A failure here is only printed; the report is still produced without shrinking.
				gridHelper.setCanShrink(true);
			} catch (SemanticException e) {
				e.printStackTrace();
			}

			// An empty label with no text, placed in the body between the journal grid and the
			// signature grid.
			LabelHandle labelHandle =
		   		reportContext
					.getDesignHandle()
					.getElementFactory()
					.newLabel("Label1");
				
		 	try {
				((ReportDesignHandle)reportContext.getReportRunnable()
						.getDesignHandle().getModuleHandle())
						.getBody().add(labelHandle);
			} catch (ContentException | NameException e) {
				throw new RuntimeException(e);
			}

		    // Font settings that fail are only printed, and the label keeps its default font.
		    try {
				labelHandle.setStringProperty("fontFamily","Times New Roman");
				labelHandle.setStringProperty("fontSize","12pt");
			} catch (SemanticException e) {
				e.printStackTrace();
			}
					

			// Signature block: 3 rows of 10 columns, each row split into a 7-column left part and
			// a 3-column right part.
			GridHandle gridHandle1 =reportContext
			.getDesignHandle()
			.getElementFactory()
			.newGridItem("DataGrid1",10,3);
			
			
			try {
				((ReportDesignHandle)reportContext.getReportRunnable()
						.getDesignHandle().getModuleHandle())
						.getBody().add(gridHandle1);
			} catch (ContentException | NameException e) {
				throw new RuntimeException(e);
			}
			
			List<Map<String,String>> params = getParams(reportContext,recordId);
			// Only the first parameter row is used; an empty result throws
			// IndexOutOfBoundsException here, after both earlier elements are already in the body.
			Map<String, String> record = params.get(0);
			String job = record.get("Должность руководителя");
			String fio = record.get("Руководитель структурного подразделения");
			String dt = record.get("Дата утверждения");
			// Appends " г." only to a non-empty value, so "X" becomes "X г.", while null or empty
			// stays as it is.
			if (dt != null)	{
				if (dt.length()>0) dt = dt + " г.";
			}
			
			GridHelper gridHelper1 = GridHelper.of(gridHandle1);
			gridHelper1.allCellsStyle(borderStyle2);
				// This overload takes only a column and writes into the helper's current row,
				// which starts at the grid's first row.
				gridHelper1.addCellLabel(1, "В настоящем журнале пронумеровано и прошнуровано ____________ листов.").colSpan(7)
						.style(textVerticalAlignCenter).style(textAlignLeft).style("width","70%");
				
				gridHelper1.addCellLabel(8, "").colSpan(3)
					.style(textVerticalAlignCenter).style(textAlignLeft).style("width","30%");
				
				// Moves on to the next row before the position title and the name are written.
				gridHelper1.addRow();
				gridHelper1.addCellLabel(1, job).colSpan(7)
				.style(textVerticalAlignCenter).style(textAlignLeft).style("width","70%");
				
				// The name sits right-aligned in the last three columns (8 to 10), opposite the
				// left-aligned title.
				gridHelper1.addCellLabel(8, fio).colSpan(3)
					.style(textVerticalAlignCenter).style(textAlignRight).style("width","30%");
				
				gridHelper1.addRow();
				gridHelper1.addCellLabel(1, dt).colSpan(7)
				.style(textVerticalAlignCenter).style(textAlignLeft).style("width","70%");
				
				gridHelper1.addCellLabel(8, "").colSpan(3)
					.style(textVerticalAlignCenter).style(textAlignLeft).style("width","30%");
				
				try {
					// Stretches the signature grid across the page; a failure is only printed.
					gridHandle1.setStringProperty("width", "100%");
				} catch (SemanticException e) {
					e.printStackTrace();
				}

				try {
					gridHelper1.setCanShrink(true);
				} catch (SemanticException e) {
					e.printStackTrace();
				}

					// As with the journal grid, spans are processed only after every cell is in
					// place.
					gridHelper1.processSpans();
	}
	

    /**
     * Reads the operation rows; all three readers build the same RecordId input parameter and
     * differ only in the dataset name handed to the inherited getData.
     */
    private List<Map<String,String>> getData(IReportContext reportContext, String recordId)
			throws ScriptException	    {

		ParameterDefinition pRecordId = new ParameterDefinition("RecordId", 5);
		pRecordId.setNativeName("RecordId");
		pRecordId.setInputMode(true);
		// The record id is given as the parameter's default input value, which is how it reaches
		// the dataset query.
		pRecordId.setDefaultInputValue(recordId);

	    try {
	    	return getData("ДанныеПоПроцедурам",reportContext,Arrays.asList(pRecordId) );
		} catch (BirtException | OdaException e) {
			// Both dataset and ODA errors are wrapped in a ScriptException, so onPrepare has only
			// that checked type to declare.
			throw new ScriptException("Ошибка получения данных датасета",e);
		}
	}
    
    /**
     * Reads the procedure rows, whose "Ключ" values are matched against the operations' "Ключ
     * процедуры".
     */
    private List<Map<String,String>> getProcedures(IReportContext reportContext, String recordId)
			throws ScriptException	    {

		ParameterDefinition pRecordId = new ParameterDefinition("RecordId", 5);
		pRecordId.setNativeName("RecordId");
		pRecordId.setInputMode(true);
		pRecordId.setDefaultInputValue(recordId);

	    try {
	    	return getData("Процедуры",reportContext,Arrays.asList(pRecordId) );
		} catch (BirtException | OdaException e) {
			throw new ScriptException("Ошибка получения данных датасета",e);
		}
	}
    
    /**
     * Reads the signature parameters, of which onPrepare uses only the first row.
     */
    private List<Map<String,String>> getParams(IReportContext reportContext, String recordId)
			throws ScriptException	{

		ParameterDefinition pRecordId = new ParameterDefinition("RecordId", 5);
		pRecordId.setNativeName("RecordId");
		pRecordId.setInputMode(true);
		pRecordId.setDefaultInputValue(recordId);

			try {
				return getData("Параметры",reportContext,Arrays.asList(pRecordId) );
			} catch (BirtException | OdaException e) {
				throw new ScriptException("Ошибка получения данных датасета",e);
			}
		}
	
    
}
