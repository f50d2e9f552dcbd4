package ru.ralvotec.abi.gateway.doccfg;

import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentInfo;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * 
 * Сервис работы с классификатором свойств и настроек шаблонов документов
 *
 */
public interface DocCfgGateway {

	/**
	 * Получение типов данных
	 * 
	 * @return типы данных
	 */
	public Map<Integer, String> getAllDataTypes();

	/**
	 * Получение модулей для определенного типа данных
	 * 
	 * @param dataTypeId идентификатор типа данных
	 * @return модуль
	 */
	public List<String> getDataTypeModules(int dataTypeId);
	
	/**
	 * Получение метаданных классификатора по классу
	 * 
	 * @param tableClass класс классификатора
	 * @return метаданные
	 */
	public SimpleTableMetadata getMetadata(String tableClass);
	
	/**
	 * Получение значений из дополнительных атрибутов
	 * 
	 * @param ctx контекст запроса
	 * @param attrRef кодовые обозначение дополнительного атрибута
	 * @return массив пар [идентификатор записи, наименование записи] из таблицы дополнительного атрибута
	 */
	public RecordValue[] getRecordValuesFromAttributes(RpcRequest ctx, String attrRef);
	
	/**
	 * Получение массива свойств и настроек документа
	 * 
	 * @param documentId идентификатор документа
	 * @return массив свойств и настроек документа
	 */
	public DocumentConfigProperty[] getDocumentConfigProperies(String documentId);

	/**
	 * Получение метаданных для свойств и настроек документа
	 * 
	 * @return метаданные списка
	 */
	public GridMetadata getDocCfgPropertiesGridMetadata();

	/**
	 * Сохранение свойства документа
	 * 
	 * @param configObject идентификатор родительского объекта для свойства
	 * @param newRow признак новой записи
	 * @param property сохраняемое свойтство
	 * @return обновленное свойство
	 */
	public DocumentConfigProperty saveDocumentConfigProperty(String configObject, boolean newRow, DocumentConfigProperty property);
	
	/**
	 * Получение информации о настройках документа
	 * 
	 * @param documentType тип документа
	 * @param documentId идентификатор документа
	 * @return информация о настройках документа
	 */
	public DocumentInfo getDocumentInfo(String documentType, String documentId);

}
