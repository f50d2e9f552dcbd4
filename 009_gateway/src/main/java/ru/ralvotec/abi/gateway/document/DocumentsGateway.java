package ru.ralvotec.abi.gateway.document;

import ru.ralvotec.abi.gateway.common.model.NamedInputStreamContainer;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentContextMenuStatus;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailSectionPage;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.gateway.document.model.DocumentFilterMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentState;
import ru.ralvotec.abi.gateway.document.model.DocumentTextDetailValue;
import ru.ralvotec.abi.gateway.document.model.DocumentsPrintGatewayRequest;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

/**
 * Сервис документов
 * 
 *
 */
public interface DocumentsGateway {

	/**
	 * Редактирование значения поля в таблице
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            идентификатор записи из таблицы документов
	 * @param recordId
	 *            идентификатор записи
	 * @param fieldId
	 *            код поля
	 * @param value
	 *            новое значение
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginEditColumnField(String documentType, String documentId, String recordId, String fieldId,
			String value);

	/**
	 * Получение значений поля по идентификатору документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            идентфикатор конкретного документа
	 * @param fieldId
	 *            код поля
	 * @param modifiedFieldsList
	 *            код измененных полей
	 * @param isMultiplyGrid
	 *            признак нескольких сеток
	 * @return список записей по полю
	 */
	public RecordValue[] getColumnValues(String documentType, String documentId, String fieldId, String modifiedFieldsList,
			boolean isMultiplyGrid);

	/**
	 * Асинхронное изменение статуса документа
	 * 
	 * @param documentClass
	 *            класс документа
	 * @param documentId
	 *            код документа
	 * @param newStateId
	 *            код нового состояния
	 * @param selectedDocuments
	 *            выбранные строки, ровно как и documentId
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> beginChangeDocumentState(String documentClass, String documentId, String newStateId,
			String selectedDocuments);

	/**
	 * Асинхронное изменение статусов для списка документов
	 * 
	 * @param documentClass
	 *            класс документа
	 * @param selectedDocuments
	 *            выбранные запиcи
	 * @param visibleColumns
	 *            отображаемые колонки
	 * @param newStateId
	 *            код нового статуса
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> beginChangeDocumentsState(String documentClass, String selectedDocuments, String[] visibleColumns,
			String newStateId);

	/**
	 * Асинхронный вызов документа для подписи
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код документа
	 * @param signType
	 *            тип подписи
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> beginGetDocumentForSign(String documentType, String documentId, String signType);

	/**
	 * Обработка завершения метода beginGetDocumentForSign
	 * 
	 * @param element
	 *            дочерние узлы запроса
	 * @param context
	 *            контекст выполнения запроса
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> endGetDocumentForSign(Node element, StimateAsyncCallContext context);

	/**
	 * Выполнение функции кнопки панели инструментов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            идентификатор документа
	 * @param buttonId
	 *            код кнопки на панели инструментов
	 * @param selectedRows
	 *            выбранные строки
	 * @param selectionMode
	 *            режим выбора
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginHandleToolButton(String documentType, String documentId, String buttonId, String[] selectedRows, String selectionMode);

	/**
	 * Изменение значений полей
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            идентификатор документа
	 * @param detailObject
	 *            детальный объект
	 * @param itemsDataSet
	 *            набор данных по строкам
	 * @param fieldsMetaData
	 *            метаданные полей
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<RecordSet> beginUpdateDocument(String documentType, String documentId, String detailObject, String itemsDataSet, RecordSet fieldsMetaData);

	/**
	 * Удаление записи документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            идентификатор документа
	 * @param selectedRows
	 *            удаляемые записи
	 */
	public void deleteDocuments(String documentType, String documentId, String[] selectedRows);

	/**
	 * Завершение метода beginHandleToolButton
	 * 
	 * @param element
	 *            структура STIML-объекта с дочернимы узлами запроса
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> endHandleToolButton(String element);

	/**
	 * Завершение метода beginUpdateDocument
	 * 
	 * @param documentFields
	 *            массив расширенных полей
	 * @param context
	 *            контекст выполнения запроса
	 * @return асинхронный ответ с набором записей
	 */
	public StimateAsyncResponse<RecordSet> endUpdateDocument(Node documentFields, StimateAsyncCallContext context);

	/**
	 * Получение детальной информации по полю
	 * 
	 * @param ctx
	 *            контекст с данными репозитария
	 * @param fieldId
	 *            код поля
	 * @return детальное описание поля
	 */
	public ParamMetadata[] getColumnDetails(DocumentContext ctx, String fieldId);

	/**
	 * Получение всплывающей подсказки по полю
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param columnId
	 *            код поля
	 * @return текст всплывающей подсказки
	 */
	public String getColumnHint(String documentType, String documentId, String columnId);

	/**
	 * Получение копий документов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            идентификатор документа
	 * @param selectedRows
	 *            выбранные строки
	 * @return копия документов
	 */
	public RecordSet getCopy(String documentType, String documentId, String[] selectedRows);

	/**
	 * Получение статуса меню для документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код выбранной записи
	 * @param detailMode
	 *            режим отображения
	 * @return описание контекстного меню
	 */
	public DocumentContextMenuStatus getDocumentMenuState(String documentType, String documentId, boolean detailMode);

	/**
	 * Получение статусов документов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @return массив с описание всех статусов
	 */
	public DocumentState[] getDocumentStates(String documentType, String documentId);

	/**
	 * Получение страницы документов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param groupingField
	 *            поле группировки
	 * @param pageInfo
	 *            информация о нумерации страниц
	 * @param recordSetConfig
	 *            параметры набора записей
	 * @return страница документов
	 */
	public RecordSet getDocuments(String documentType, String documentId, String groupingField, RecordSetPageInfo pageInfo,
			RecordSetConfig recordSetConfig);

	/**
	 * Получение всех документов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param groupingField
	 *            поле группировки
	 * @return все документы
	 */
	public RecordSet getAllDocuments(String documentType, String documentId, String groupingField);

	/**
	 * Получение метаданных документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param isNewDocument
	 *            признак новой записи
	 * @return метаданные документа
	 */
	public DocumentMetadata getDocumentsMetadata(String documentType, String documentId, boolean isNewDocument);

	/**
	 * Получение метаданных формы документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @return метаданные формы документа
	 */
	public DocumentDetailMetadata getDocumentDetailMetadata(String documentType, String documentId);

	/**
	 * Получение недозаполненных документов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param fieldList
	 *            список полей
	 * @param pageInfo
	 *            информация о нумерации страниц
	 * @param recordSetConfig
	 *            параметры набора записей
	 * @return список кодов недозаполненных записей
	 */
	public String getEmptyDocuments(String documentType, String documentId, String fieldList, RecordSetPageInfo pageInfo,
			RecordSetConfig recordSetConfig);

	/**
	 * Получение значения поля по идентификатору документа
	 * 
	 * @param ctx
	 *            контекст выполнения запроса
	 * @param fieldId
	 *            код поля
	 * @param isMultiplyGrid
	 *            признак нескольких сеток
	 * @param gridObjectId
	 *            идентификатор объекта сетки
	 * @return текстовое значение поля
	 */
	public String getFieldText(DocumentContext ctx, String fieldId, boolean isMultiplyGrid, String gridObjectId);

	/**
	 * Получение метаданных фильтров списка документов
	 * 
	 * @param documentType
	 *            класс документа
	 * @param selectedRecordIds
	 *            код записей
	 * @return метаданные фильтров
	 */
	public ParamMetadata[] getFiltersMetadata(String documentType, String selectedRecordIds);

	/**
	 * Получение полей метаданных по таблице
	 * 
	 * @param classId
	 *            код таблицы
	 * @return массив полей
	 */
	public ColumnMetadata[] getGridColumns(String classId);

	/**
	 * Получение всплывающей подсказки по картинке
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param imageId
	 *            код картинки
	 * @return текст - всплывающая подсказка по картинке
	 */
	public String getImageHint(String documentType, String documentId, String imageId);

	/**
	 * Получение дополнительной информации по документу
	 * 
	 * @param ctx
	 *            контекст с данными репозитария
	 * @param selectedRecordIds
	 *            код выбранных записей
	 * @return дополнительная информация по документу
	 */
	public RecordSet getSummary(DocumentContext ctx, String selectedRecordIds);

	/**
	 * Получение значений таблицы по идентификаторам
	 * 
	 * @param documentType
	 *            класс документа
	 * @param detailDocumentType
	 *            класс детального документа
	 * @param selectedRecordIds
	 *            код выбранных записей
	 * @param tableIds
	 *            код таблицы
	 * @return набор записей по таблице
	 */
	public RecordSet getValuesByIds(String documentType, String detailDocumentType, String tableIds, String[] selectedRecordIds);

	/**
	 * Подготовка документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param isNewDocument
	 *            признак новой записи
	 * @return подготовленные данные
	 */
	public RecordSet prepareDocument(String documentType, String documentId, String isNewDocument);

	/**
	 * Размещение документа
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param selectedRecordIds
	 *            код выбранных записей
	 * @param fieldsMetaData
	 *            метаданные поля
	 * @return дополнительная информация по документу
	 */
	public RecordSet putDocument(String documentType, String documentId, String selectedRecordIds, RecordSet fieldsMetaData);

	/**
	 * изменение значения поля и получение списка подчиненных элементов
	 * 
	 * @param ctx
	 *            контекст с данными репозитария
	 * @param tableClass
	 *            класс таблицы
	 * @param documentId
	 *            код записи
	 * @param fieldId
	 *            код поля
	 * @param value
	 *            данные поля
	 * @param getAllParams
	 *            признак получения всех параметров
	 * @return контейнер для обмена результатами между сервером и клиентом
	 */
	public RecordValueFiltered setDetailValue(DocumentContext ctx, String tableClass, String documentId, String fieldId, String value,
			String getAllParams);

	/**
	 * Сортировка полей документа в таблице
	 * 
	 * @param documentType
	 *            класс документа
	 * @param documentId
	 *            код записи
	 * @param recordId
	 *            код записи
	 * @param ascending
	 *            признак сортировки:
	 *            <ul>
	 *            <li>ASC</li>
	 *            <li>DESC</li>
	 *            </ul>
	 * 
	 */
	public void sortRecords(String documentType, String documentId, String recordId, String ascending);

	/**
	 * Сохранение изменений
	 * 
	 * @param documentType
	 *            класс документа
	 * @param recordIds
	 *            коды записей
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginCommitUpdates(String documentType, String[] recordIds);

	/**
	 * Отмена изменений
	 * 
	 * @param documentType
	 *            класс документа
	 * @param recordIds
	 *            коды записей
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginCancelUpdates(String documentType, String[] recordIds);

	/**
	 * Применение фильтра
	 * 
	 * @param ctx
	 *            контекст с данными репозитария
	 * @param filter
	 *            данные фильтра
	 */
	public void applyFilter(DocumentContext ctx, DocumentFilter filter);

	/**
	 * Получение расширенных фильтров для документа
	 * 
	 * @param ctx контекст
	 * @return массив фильтров
	 */
	public DocumentFilterMetadata getExtendedFiltersMetadata(DocumentContext ctx);

	/**
	 * Печать документов
	 * 
	 * @param request параметры печати
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginPrintDocuments(DocumentsPrintGatewayRequest request);
	
	/**
	 * Метод привязки файлов к документу
	 * 
	 * @param documentType контекст документа
	 * @param selectedRecord код записи
	 * @param files список привязываемых файлов
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginAttachFiles(DocumentContext documentType, String selectedRecord, NamedInputStreamContainer[] files);
	
	/**
	 * Метод получения страницы детального документа.
	 * 
	 * @param sectionId корень страницы
	 * @param documentRequestData параметры репозитария.
	 * @return массив данных детального документа
	 */
	public DocumentDetailSectionPage handlePage(String sectionId, DocumentContext documentRequestData);

	/**
	 * Получение значения текстового поля в документе
	 * 
	 * @param ctx контекст
	 * @param fieldId код поля
	 * @return тексовое поле
	 */
	public DocumentTextDetailValue getDocumentTextDetailValue(DocumentContext ctx, String fieldId);
	
}
