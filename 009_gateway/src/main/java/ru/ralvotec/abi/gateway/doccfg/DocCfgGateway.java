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
	 * @param objType тип объекта
	 * @return метаданные
	 */
	public SimpleTableMetadata getMetadata(String objType);
	
	/**
	 * Получение значений из дополнительных атрибутов
	 * 
	 * @param request запрос
	 * @param prefix начало наименования для отбора записей (без учёта регистра)
	 * @return массив пар [идентификатор записи, наименование записи] из таблицы дополнительного атрибута
	 */
	public RecordValue[] getRecordValuesFromAttributes(RpcRequest request, String prefix);
	
	/**
	 * Получение массива свойств и настроек документа
	 * 
	 * @param docCfgId идентификатор настроек документа
	 * @return массив свойств и настроек документа
	 */
	public DocumentConfigProperty[] getDocumentConfigProperies(String docCfgId);

	/**
	 * Получение метаданных для свойств и настроек документа
	 * 
	 * @return метаданные списка
	 */
	public GridMetadata getDocCfgPropertiesGridMetadata();

	/**
	 * Сохранение свойства документа
	 * 
	 * @param docCfgId идентификатор настроек документа
	 * @param textChanged признак того, что передаётся текст, а не значение
	 * @param property сохраняемое свойтство
	 * @return обновленное свойство
	 */
	public DocumentConfigProperty saveDocumentConfigProperty(String docCfgId, boolean textChanged, DocumentConfigProperty property);
	
	/**
	 * Получение информации о настройках документа
	 * 
	 * @param docId идентификатор документа
	 * @param sectionId идентификатор раздела
	 * @return информация о настройках документа
	 */
	public DocumentInfo getDocumentInfo(String docId, String sectionId);

}
