/*
 * Builds an appendix table in a BIRT report by filling the design grid named "Таблица" during
 * onPrepare from the "Данные" dataset, filtered by the RecordId report parameter. onPrepare reads
 * rows through getGridData and merges them into documents keyed by document key, each holding its
 * requirement rows. It files the documents by execution status and then by document kind. addRows
 * writes one block per status, with one column group per kind and numbered documents placed side
 * by side, each followed by an ИТОГО line, then a closing ВСЕГО line. GridHelper keeps a current
 * row, so every cell write depends on the order of the addRow, moveToRow and nextRow calls.
 */
package ru.ralvotec.birt.ksp.eventhandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.GridHelper;

public class KartaItogovMer_Prilozhenie1ReportEventHandler extends BaseKspReportEventHandler {
		
	private static final String DATASET_NAME = "Данные"; //$NON-NLS-1$
	/**
	 * RecordId is both the report parameter read from the context and the native name of the
	 * dataset parameter bound to it.
	 */
	private static final String RECORD_ID_PARAM_NAME = "RecordId";  //$NON-NLS-1$
	
	//РеквизитыКолонок
	private static final int INFO_MAIL_COLUMN = 12;
	/**
	 * First column of each kind's block: Injunction fills 2–6, Representation 7–11 and InfoMail
	 * 12–16, with column 1 for the status and column 17 for the status document count.
	 */
	private static final int REPRESENTATION_COLUMN = 7;
	private static final int INJUNCTION_COLUMN = 2;
	
	/**
	 * Width of one kind block: number, document name, requirement number, requirement name and
	 * requirement info; used to blank a whole block for an absent kind.
	 */
	private static final int DOCUMENT_CELL_COUNT = 5;
	
	/**
	 * The numeric СтатусВыполнения value maps to a constant by ordinal + 1, so 1 is
	 * EXEC_IN_PROGRESS and 5 is EXEC_PART; reordering the constants changes which dataset value
	 * gets which caption.
	 */
	private enum DocExecStatus {
		EXEC_IN_PROGRESS("ИСПОЛНЯЕТСЯ"),
		EXEC_FULL( "ИСПОЛНЕНО ПОЛНОСТЬЮ"),  //$NON-NLS-2$
		EXEC_NOT( "НЕ ИСПОЛНЕНО"),  //$NON-NLS-2$
		EXEC_ERR( "ИСПОЛНЕНО С НАРУШЕНИЕМ СРОКА"),  //$NON-NLS-2$
		EXEC_PART( "ИСПОЛНЕНО ЧАСТИЧНО"); //$NON-NLS-2$
		
		/**
		 * Filled after all constants exist, so forCode returns null for any code outside 1..5.
		 */
		private static final Map<Integer, DocExecStatus> codes = new HashMap<Integer, DocExecStatus>();
		static {
		    for(DocExecStatus docExecStatus : DocExecStatus.values()){
		        codes.put(docExecStatus.getCode(), docExecStatus);
		    }
		}
		
		
		private String caption;
		
		private DocExecStatus(String caption){
			this.caption = caption;
		}
		
		public int getCode(){
			return ordinal() + 1;
		}
		
		public static DocExecStatus forCode(int code){
		    return codes.get(code);
		}
		
		public String getCaption(){
		    return caption;
		}
	}
	
	/**
	 * Matched against the exact text of ВидДокумента; rows whose text matches no constant are
	 * dropped in onPrepare.
	 */
	private enum DocKind {
		Injunction("Предписание по фактам выявленных нарушений"), //$NON-NLS-2$
		Representation( "Представление по результатам контрольного мероприятия"),  //$NON-NLS-2$
		InfoMail( "Информационное письмо"); //$NON-NLS-2$
		
		private static final Map<String, DocKind> names = new HashMap<String, DocKind>();
		static {
		    for(DocKind docKind : DocKind.values()){
		        names.put(docKind.getDocKindName(), docKind);
		    }
		}
		
		private String docKindName;
		
		private DocKind(String docKindName){
			this.docKindName = docKindName;
		}
		
		public String getDocKindName(){
			return docKindName;
		}
		
		public static DocKind forName(String docKindName){
		    return names.get(docKindName);
		}
	}
	
	/**
	 * One instance per distinct КлючДокумента, shared by documentsById and the per-kind lists, so
	 * requirements from all its rows accumulate here; addRows later appends one total requirement
	 * as the last element.
	 */
	private static class Document {
		private DocKind docKind;
		private String name;
		private List<Requirement>  requirements;
		
		public DocKind getDocKind() {
			return docKind;
		}
		/**
		 * @param docKind the docKind to set
		 */
		public void setDocKind(DocKind docKind) {
			this.docKind = docKind;
		}
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the requirements
		 */
		public List<Requirement> getRequirements() {
			return requirements;
		}
		/**
		 * @param requirements the requirements to set
		 */
		public void setRequirements(List<Requirement> requirements) {
			this.requirements = requirements;
		}

	}
	
	/**
	 * Holds one dataset row's requirement, or a total where name carries a count and info is "x".
	 */
	private static class Requirement {
		private String name;
		private String info;
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the info
		 */
		public String getInfo() {
			return info;
		}
		/**
		 * @param info the info to set
		 */
		public void setInfo(String info) {
			this.info = info;
		}
	}
		
	
	
	@Override
	public void onPrepare(IReportContext reportContext)
			throws ScriptException {
		super.onPrepare(reportContext);		
		
		try {
			List<Map<String, String>> data = getGridData(reportContext);
		
			//Status - set of DocKind - сет предписаний
			Map<DocExecStatus, Map<DocKind, List<Document>>> documentsData = new LinkedHashMap<>();
			// Keyed across all statuses, so a document key seen again reuses the same instance.
			Map<String, Document> documentsById = new HashMap<>();
			

			
			for(Map<String, String> values : data){
				
				// Integer.valueOf throws NumberFormatException on a missing or non-numeric value;
				// an unknown code yields a null status, which LinkedHashMap accepts as a key and
				// which is printed with an empty caption.
				DocExecStatus status = DocExecStatus.forCode(Integer.valueOf(values.get("СтатусВыполнения")));
				
				// The status entry is created before the kind check, so a status whose rows all
				// have unknown kinds keeps an empty map, which addRows skips.
				if (!documentsData.containsKey(status))
					documentsData.put(status, new LinkedHashMap<DocKind, List<Document>>());
					
				DocKind docKind = DocKind.forName(values.get("ВидДокумента"));
				
				if (docKind != null){
					
					Map<DocKind, List<Document>> documentsByKind = documentsData.get(status);
					
					if (!documentsByKind.containsKey(docKind))
						documentsByKind.put(docKind, new ArrayList<Document>());
					
					List<Document> documentsSet = documentsByKind.get(docKind);
					
					String docId = values.get("КлючДокумента");
					
					// The first row with a key creates the document; later rows overwrite name and
					// kind, so the last row's values are the ones kept.
					if (!documentsById.containsKey(docId)){
						
						Document newDoc = new Document();
												
						documentsById.put(docId, newDoc);
					}
					
					Document doc = documentsById.get(docId);
					
					if (doc.getRequirements() == null)
						doc.setRequirements(new ArrayList<>());
					
					doc.setName(values.get("ИмяДокумента"));
					doc.setDocKind(docKind);
					
					Requirement requirement = new Requirement();
					requirement.setName(values.get("Требование"));
					requirement.setInfo(values.get("ИнфоПоТребованию"));
					doc.getRequirements().add(requirement);
					
					// Document does not override equals, so this is an identity check that stops a
					// document from being listed once per requirement row; list order is the order
					// of first appearance.
					if (!documentsSet.contains(doc))
						documentsSet.add(doc);
					
				}
			}
						
			GridHandle gridHandle = (GridHandle) reportContext.getDesignHandle().findElement("Таблица");
			
			if (gridHandle == null)
				throw new RuntimeException("Не найден элемент отчета Grid с именем \"Таблица\"");
					
			GridHelper gridHelper = GridHelper.of(gridHandle);
			
			//Непосредственно заполнение
			for (Map.Entry<DocExecStatus, Map<DocKind, List<Document>>> entrySet : documentsData.entrySet()) {
			
				DocExecStatus docExecStatus = entrySet.getKey();
				Map<DocKind, List<Document>> docKindMap = entrySet.getValue();
				
				addRows(gridHelper, docExecStatus, docKindMap);				
			}
			
			// Called once, after every status block has been written.
			gridHelper.processSpans();
			
		} catch (BirtException | OdaException e) {
			// Checked BIRT and ODA exceptions are rethrown unchecked because onPrepare may throw
			// only ScriptException.
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Writes one status block; corteges are the horizontal bands of documents, and the last band
	 * holds the per-kind totals.
	 */
	private void addRows(GridHelper gridHelper, DocExecStatus docExecStatus, Map<DocKind, List<Document>> docKindMap) {
		
		//Статус без документов известных видов не выводим
		if (docKindMap.isEmpty())
			return;
		
		List<List<Document>> corteges = new ArrayList<>();
		
		//Собираем кортежи: i-й документ каждого вида, в кортеже сначала документ с наибольшим количеством требований
		int maxKindDocs = (int) docKindMap.entrySet().stream().map(e-> e.getValue().size()).max((s1, s2) -> Integer.compare(s1,  s2)).get();
		
		// Band i takes the i-th document of each kind, so kinds with fewer documents drop out of
		// later bands; sorting by descending requirement count puts the tallest document first.
		// Example: Injunction A (2 requirements) and B (1), Representation C (3) give bands [C, A]
		// and [B].
		for (int i = 0; i < maxKindDocs; i++) {
			List<Document> cortege = new ArrayList<>();
			corteges.add(cortege);
			
			for (DocKind docKind : docKindMap.keySet()){
				List<Document> docByKindList = docKindMap.get(docKind);
				
				if (i < docByKindList.size()){
					Document document = docByKindList.get(i);
					cortege.add(document);
				}
			}
			
			//Сортируем кортеж
			Collections.sort(cortege, (d1, d2) -> Integer.compare(d2.getRequirements().size(), d1.getRequirements().size()));

		}

		//Последняя строка - итоговые значения
		List<Document> sumCortege = new ArrayList<>();
		// Summed over kinds and written to column 17 after the loop, into the row the helper is
		// left on, which is the ВСЕГО row.
		int allDocsCount = 0;
		
		for (DocKind docKind : docKindMap.keySet()){
			List<Document> docByKindList = docKindMap.get(docKind);
			
			//Справочно к каждому документу добавим итоговое значение по кол-ву требований
			int allReqSum = 0;
			
			// Every document grows by exactly one, so the band sort order still holds; this
			// appended requirement becomes the document's ИТОГО line.
			for(Document document : docByKindList) {
				Requirement req = new Requirement();
				
				int docReqSum = document.getRequirements().size();
				
				allReqSum += docReqSum;
				
				req.setName(String.valueOf(docReqSum));
				req.setInfo("x");
				
				document.getRequirements().add(req);
			}
			
			//Суммарные значения к документу
			Document sumDoc = new Document();
			sumDoc.setDocKind(docKind);
			
			int docsCount = docByKindList.size();
			
			allDocsCount += docsCount;
			
			sumDoc.setName(String.valueOf(docsCount));
			
			Requirement sumReq = new Requirement();
			sumReq.setInfo("x");
			sumReq.setName(String.valueOf(allReqSum));
			
			// A fixed-size single-element list, so every total document occupies exactly one row.
			sumDoc.setRequirements(Arrays.asList(new Requirement[] { sumReq }));
			
			sumCortege.add(sumDoc);
		}
		
		corteges.add(sumCortege);
				
		//Высота ячейки статуса - сумма строк всех кортежей
		int docExecStatusRowSpan = calculateDocumentsRowsRowSpan(corteges);
		
		// The first document of a band adds new rows; later documents rewind to startRow and reuse
		// those rows, which works because the first one has the most requirements.
		for (int cortegeIdx = 0; cortegeIdx < corteges.size(); cortegeIdx++) {
			
			List<Document> cortege = corteges.get(cortegeIdx);
			
			int startRow = 0;
			int lastRow = 0;
			int docRowSpan = 0;
			
			//Те виды документов, для которых в кортеже нет данных
			Set<DocKind> noExistedKinds = new HashSet<>(Arrays.asList(DocKind.values()));
			
			for (int docIdx = 0; docIdx < cortege.size(); docIdx++) {
				Document doc = cortege.get(docIdx);
				
				DocKind docKind = doc.getDocKind();
				
				noExistedKinds.remove(docKind);				
				
				// The requirement cells sit after the two document cells of the same block.
				int docColumn = calculateColumnForKind(docKind);
				int reqColumn = docColumn + 2;
				
				//Требования
				for (int reqIdx = 0; reqIdx < doc.getRequirements().size(); reqIdx++) {
					Requirement req = doc.getRequirements().get(reqIdx);
					
					//для первого документа кортежа добавляем строки, для остальных переходим к уже добавленным
					if (docIdx == 0)
						gridHelper.addRow();
					else {
						// Each later document starts back at the band's first row and then steps
						// forward one row per requirement.
						if (reqIdx == 0) 
							gridHelper.moveToRow(startRow);
						else
							gridHelper.nextRow();
					}
					
							
					//Первая ячейка, если это первый документ в первом кортеже
					if (cortegeIdx == 0 && docIdx == 0 && reqIdx == 0){
						gridHelper
							.addCellLabel(1, docExecStatus == null ? "" : docExecStatus.getCaption())
							.rowSpan(docExecStatusRowSpan)
							.style("fontWeight", "bold")
							.style("textAlign", "center")
							.style("verticalAlign", "middle");
					}
					
					//Запоминаем первую строку цикла
					if (docIdx == 0 && reqIdx == 0)
						startRow = gridHelper.getCurrentRow();
					
					//Документы
					
					//документы добавляем только при первом требовании
					if (reqIdx == 0) {
						
						// Set only for the first document, since a document always has at least
						// one requirement; every document in the band therefore spans the tallest
						// document's row count.
						if (docRowSpan == 0)
							docRowSpan = caclulateDocRowSpan(doc);
						
						//Колонки кроме "итого"
						if (cortegeIdx < corteges.size() - 1) {
							
							// The number cell shows the band number, so the i-th documents of all
							// kinds share one number.
							gridHelper.addCellLabel(docColumn, String.valueOf(cortegeIdx + 1))
							.rowSpan(docRowSpan)
							.style("textAlign", "center")
							.style("verticalAlign", "middle");
							
							gridHelper.addCellLabel(docColumn + 1, doc.getName())							
							.rowSpan(docRowSpan)
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
						} else {
							
							gridHelper.addCellLabel(docColumn, "ВСЕГО:")
							.rowSpan(docRowSpan)
							.style("fontWeight", "bold")
							.style("textAlign", "center")
							.style("verticalAlign", "middle");
							
							gridHelper.addCellLabel(docColumn + 1, doc.getName())							
							.rowSpan(docRowSpan)
							.style("fontWeight", "bold")
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
							
						}
					}
					
					
					
					//Требования(ячейки)
					if (reqIdx < (doc.getRequirements().size() - 1)){
						
						//Ячейка с номером требования
						gridHelper.addCellLabel(reqColumn, String.valueOf(cortegeIdx + 1) + '.' + String.valueOf(reqIdx + 1))
							.style("textAlign", "center")
							.style("verticalAlign", "middle");
	
						gridHelper.addCellLabel(reqColumn + 1, req.getName())							
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
						
						gridHelper.addCellLabel(reqColumn + 2, req.getInfo())							
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
						
					}else {
						
						// The last requirement is the appended total, written as ИТОГО on ordinary
						// bands and ВСЕГО on the totals band.
						if (cortegeIdx < corteges.size() - 1) {
							
							//Строка ИТОГО - общая для всех документов кортежа
							if (docIdx == 0) {
								// The first document's last row is remembered so shorter documents
								// write their totals on that same row. In the example, A's ИТОГО
								// goes to C's fourth row, not its own third.
								lastRow = gridHelper.getCurrentRow();
							} else {
								gridHelper.moveToRow(lastRow);
							}							
							
							gridHelper.addCellLabel(reqColumn, "ИТОГО:")							
							.style("fontWeight", "bold")
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
							
						}else{
							
							// Each document in the totals band has a single requirement, so that
							// band always reaches this branch.
							gridHelper.addCellLabel(reqColumn, "ВСЕГО:")							
							.style("fontWeight", "bold")
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
						}
						
						gridHelper.addCellLabel(reqColumn + 1, req.getName())							
							.style("fontWeight", "bold")
							.style("textAlign", "center")						
							.style("verticalAlign", "middle");
						
						gridHelper.addCellLabel(reqColumn + 2, req.getInfo())							
						.style("fontWeight", "bold")
						.style("textAlign", "center")						
						.style("verticalAlign", "middle");						
					}
				}				
			}
			
			//Заполняем пустые ячейки доков для первого кортежа
			if (cortegeIdx == 0) {
				//Для всех noExistedKinds
				for (DocKind docKind : noExistedKinds){
					
					// Every kind present in the status has a document at index 0, so a kind absent
					// from band 0 has no documents here at all; its block is blanked from startRow
					// over the whole status height.
					int docColumn = calculateColumnForKind(docKind);
					
					for (int i = 0; i < DOCUMENT_CELL_COUNT; i++) {
						gridHelper.addCellLabel(startRow, docColumn + i, "")
						.rowSpan(docExecStatusRowSpan);
					}
				}
			}
		}		
		
		//количество "всего". Последняя колонка
		gridHelper
			.addCellLabel(17, String.valueOf(allDocsCount))			
			.style("fontWeight", "bold")
			.style("textAlign", "center")						
			.style("verticalAlign", "middle");
		
	}
	
	
	

	/**
	 * Maps a kind to the first column of its block; requirement cells are placed relative to it.
	 */
	private int calculateColumnForKind(DocKind docKind) {

		switch (docKind) {
		case Injunction:
			return INJUNCTION_COLUMN;
			
		case Representation:
			return REPRESENTATION_COLUMN;
			
		case InfoMail:
			return INFO_MAIL_COLUMN;

		default:
			throw new RuntimeException("Неизвестный вид документа");
		}
		
	}
	
	
	/**
	 * Includes the appended total requirement, so a document with 2 requirement rows spans 3 grid
	 * rows.
	 */
	private int caclulateDocRowSpan(Document doc) {
		//По количеству требований
		return doc.getRequirements().size();
	}

	/**
	 * Sums the first document of each band, which the sort made the tallest. In the example C
	 * gives 4, B gives 2 and the totals band gives 1, so the status cell spans 7 rows.
	 */
	private int calculateDocumentsRowsRowSpan(List<List<Document>> documentsRows) {
		
		return	documentsRows.stream().map(rowDocs -> rowDocs.get(0).getRequirements().size())				
				.reduce((s1, s2) -> s1 + s2)
				.get();		
	}
			
	/**
	 * Builds a single input parameter named RecordId with type code 2, defaulting to the report
	 * parameter's string form, and passes it to getData with the dataset name.
	 */
	protected List<Map<String, String>> getGridData(IReportContext reportContext)
			throws BirtException, OdaException {
		
		ParameterDefinition param = new ParameterDefinition(RECORD_ID_PARAM_NAME, 2);
		param.setNativeName(RECORD_ID_PARAM_NAME);
		param.setInputMode(true);
		param.setDefaultInputValue(reportContext.getParameterValue(RECORD_ID_PARAM_NAME).toString());
		
		return getData(DATASET_NAME, reportContext, Arrays.asList(param));
	}
	 
		
}
