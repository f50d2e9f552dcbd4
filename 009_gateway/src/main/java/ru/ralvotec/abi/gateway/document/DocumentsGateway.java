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
	 * @param fieldId
	 *            код поля
	 * @param docCfgId
	 *            идентификатор настройки (класса) документа
	 * @param docId
	 *            идентификатор документа
	 * @param masterRecordId
	 *            идентификатор главной записи или null
	 * @param reference
	 *            новое значение
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginEditColumnField(String fieldId, String docCfgId, String docId, String masterRecordId,
			String reference);

	/**
	 * Получение значений поля по идентификатору документа
	 * 
	 * @param fieldId
	 *            код поля
	 * @param docCfgId
	 *            идентификатор настройки (класса) документа
	 * @param docId
	 *            идентификатор документа
	 * @param query
	 *            строка отбора значений
	 * @param multiSelect
	 *            признак множественного выбора
	 * @return список записей по полю
	 */
	public RecordValue[] getColumnValues(String fieldId, String docCfgId, String docId, String query,
			boolean multiSelect);

	/**
	 * Асинхронное изменение статуса документа
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            идентификатор документа
	 * @param newState
	 *            код нового состояния
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> beginChangeDocumentState(String sectionId, String doccfgid, String documentId,
			String newState);

	/**
	 * Асинхронное изменение статусов для списка документов
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param documentIds
	 *            идентификаторы документов
	 * @param newState
	 *            код нового состояния
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> beginChangeDocumentsState(String sectionId, String doccfgid, String[] documentIds,
			String newState);

	/**
	 * Асинхронный вызов документа для подписи
	 * 
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            код документа
	 * @param sectionId
	 *            идентификатор раздела
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<String> beginGetDocumentForSign(String doccfgid, String documentId, String sectionId);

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
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            идентификатор документа
	 * @param multiDocumentsId
	 *            идентификаторы выбранных документов
	 * @param buttonId
	 *            код кнопки на панели инструментов
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginHandleToolButton(String sectionId, String doccfgid, String documentId, String[] multiDocumentsId, String buttonId);

	/**
	 * Изменение значений полей
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @param id
	 *            идентификатор записи
	 * @param recordSet
	 *            набор записей
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<RecordSet> beginUpdateDocument(String sectionId, String doccfgid, String parentId, String id, RecordSet recordSet);

	/**
	 * Удаление записи документа
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param ids
	 *            идентификаторы записей
	 */
	public void deleteDocuments(String sectionId, String doccfgid, String[] ids);

	/**
	 * Завершение метода beginHandleToolButton
	 * 
	 * @param response
	 *            ответ сервера
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> endHandleToolButton(String response);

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
	 * @param docId
	 *            идентификатор документа
	 * @return детальное описание поля
	 */
	public ParamMetadata[] getColumnDetails(DocumentContext ctx, String docId);

	/**
	 * Получение всплывающей подсказки по полю
	 * 
	 * @param docCfgId
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            код записи
	 * @param columnId
	 *            код поля
	 * @return текст всплывающей подсказки
	 */
	public String getColumnHint(String docCfgId, String documentId, String columnId);

	/**
	 * Получение копий документов
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param docCfgId
	 *            идентификатор настройки (класса) документа
	 * @param ids
	 *            идентификаторы записей
	 * @return копия документов
	 */
	public RecordSet getCopy(String sectionId, String docCfgId, String[] ids);

	/**
	 * Получение статуса меню для документа
	 * 
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            код выбранной записи
	 * @param checkState
	 *            признак получения статусов документа
	 * @return описание контекстного меню
	 */
	public DocumentContextMenuStatus getDocumentMenuState(String doccfgid, String documentId, boolean checkState);

	/**
	 * Получение статусов документов
	 * 
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            код записи
	 * @return массив с описание всех статусов
	 */
	public DocumentState[] getDocumentStates(String doccfgid, String documentId);

	/**
	 * Получение страницы документов
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @param pageInfo
	 *            информация о нумерации страниц
	 * @param recordSetConfig
	 *            параметры набора записей
	 * @return страница документов
	 */
	public RecordSet getDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo pageInfo,
			RecordSetConfig recordSetConfig);

	/**
	 * Получение всех документов
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @return все документы
	 */
	public RecordSet getAllDocuments(String sectionId, String doccfgid, String parentId);

	/**
	 * Получение метаданных документа
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param objType
	 *            тип объекта
	 * @param withDetails
	 *            признак получения метаданных детальных документов
	 * @return метаданные документа
	 */
	public DocumentMetadata getDocumentsMetadata(String sectionId, String objType, boolean withDetails);

	/**
	 * Получение метаданных формы документа
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param objType
	 *            тип объекта
	 * @return метаданные формы документа
	 */
	public DocumentDetailMetadata getDocumentDetailMetadata(String sectionId, String objType);

	/**
	 * Получение недозаполненных документов
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @param pageInfo
	 *            информация о нумерации страниц
	 * @param recordSetConfig
	 *            параметры набора записей
	 * @return список кодов недозаполненных записей
	 */
	public String getEmptyDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo pageInfo,
			RecordSetConfig recordSetConfig);

	/**
	 * Получение значения поля по идентификатору документа
	 * 
	 * @param ctx
	 *            контекст выполнения запроса
	 * @param fieldName
	 *            имя поля
	 * @param forEdit
	 *            признак получения значения для редактирования
	 * @param docId
	 *            идентификатор документа
	 * @return текстовое значение поля
	 */
	public String getFieldText(DocumentContext ctx, String fieldName, boolean forEdit, String docId);

	/**
	 * Получение метаданных фильтров списка документов
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param objType
	 *            тип объекта
	 * @return метаданные фильтров
	 */
	public ParamMetadata[] getFiltersMetadata(String sectionId, String objType);

	/**
	 * Получение полей метаданных по таблице
	 * 
	 * @param docCfgId
	 *            идентификатор настройки (класса) документа
	 * @return массив полей
	 */
	public ColumnMetadata[] getGridColumns(String docCfgId);

	/**
	 * Получение всплывающей подсказки по картинке
	 * 
	 * @param docCfgId
	 *            идентификатор настройки (класса) документа
	 * @param documentId
	 *            код записи
	 * @param imgIndex
	 *            индекс картинки
	 * @return текст - всплывающая подсказка по картинке
	 */
	public String getImageHint(String docCfgId, String documentId, String imgIndex);

	/**
	 * Получение дополнительной информации по документу
	 * 
	 * @param ctx
	 *            контекст с данными репозитария
	 * @param documentKeys
	 *            ключи выбранных документов
	 * @return дополнительная информация по документу
	 */
	public RecordSet getSummary(DocumentContext ctx, String documentKeys);

	/**
	 * Получение значений таблицы по идентификаторам
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @param keys
	 *            ключи записей
	 * @return набор записей по таблице
	 */
	public RecordSet getValuesByIds(String sectionId, String doccfgid, String parentId, String[] keys);

	/**
	 * Подготовка документа
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @return подготовленные данные
	 */
	public RecordSet prepareDocument(String sectionId, String doccfgid, String parentId);

	/**
	 * Размещение документа
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @param recordSet
	 *            набор записей
	 * @return дополнительная информация по документу
	 */
	public RecordSet putDocument(String sectionId, String doccfgid, String parentId, RecordSet recordSet);

	/**
	 * изменение значения поля и получение списка подчиненных элементов
	 * 
	 * @param ctx
	 *            контекст с данными репозитария
	 * @param paramId
	 *            идентификатор параметра
	 * @param type
	 *            тип
	 * @param state
	 *            состояние
	 * @param objRef
	 *            ссылка на объект
	 * @param text
	 *            текст
	 * @return контейнер для обмена результатами между сервером и клиентом
	 */
	public RecordValueFiltered setDetailValue(DocumentContext ctx, String paramId, String type, String state, String objRef,
			String text);

	/**
	 * Сортировка полей документа в таблице
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param doccfgid
	 *            идентификатор настройки (класса) документа
	 * @param parentId
	 *            идентификатор родительской записи
	 * @param fields
	 *            поля сортировки
	 * 
	 */
	public void sortRecords(String sectionId, String doccfgid, String parentId, String fields);

	/**
	 * Сохранение изменений
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param ids
	 *            идентификаторы записей
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginCommitUpdates(String sectionId, String[] ids);

	/**
	 * Отмена изменений
	 * 
	 * @param sectionId
	 *            идентификатор раздела
	 * @param ids
	 *            идентификаторы записей
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginCancelUpdates(String sectionId, String[] ids);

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
	 * @param documentContext контекст документа
	 * @param docId идентификатор документа
	 * @param files список привязываемых файлов
	 * @return асинхронный ответ
	 */
	public StimateAsyncResponse<Void> beginAttachFiles(DocumentContext documentContext, String docId, NamedInputStreamContainer[] files);
	
	/**
	 * Метод получения страницы детального документа.
	 * 
	 * @param type тип страницы
	 * @param documentContext контекст документа
	 * @return массив данных детального документа
	 */
	public DocumentDetailSectionPage handlePage(String type, DocumentContext documentContext);

	/**
	 * Получение значения текстового поля в документе
	 * 
	 * @param ctx контекст
	 * @param fieldName имя поля
	 * @return тексовое поле
	 */
	public DocumentTextDetailValue getDocumentTextDetailValue(DocumentContext ctx, String fieldName);
	
}
