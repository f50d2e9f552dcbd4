package ru.ralvotec.abi.gateway.address;

import ru.ralvotec.abi.gateway.address.model.AddressMetadata;
import ru.ralvotec.abi.gateway.address.model.KladrEditResult;
import ru.ralvotec.abi.gateway.core.model.AddressValue;
import ru.ralvotec.abi.gateway.core.model.AddressValues;
import ru.ralvotec.abi.gateway.core.model.PersonAddressData;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Интерфейс для работы со справочнком адресов
 *
 */
public interface AddressGateway {

    /**
     * @return Возвращает описание метаданных справочника адресов
     */
    AddressMetadata getParamMetadata();

    /**
     * The address is identified by its id as a string.
     */
    AddressValues getAddressInfo(String addressId);

    /**
     * isShort and isCode are sent as 1 or 0; the result is the updated value of the
     * property.
     */
    AddressValue setParamProperty(String id, String name, String value, String current,
            boolean isShort, boolean isCode, String groupId);

    /**
     * @param isShort
     *            Признак краткого наименования
     * @param name
     *            Код параметра справочника
     * @param filter
     *            Строка отбора значений
     * @return Возвращает список значений
     */
    RecordValue[] getParamValues(String isShort, String name, String filter);

    /**
     *
     * @param id
     *            Идентификатор адреса
     * @param groupId
     *            Идентификатор записи в личном деле
     * @param type
     *            Тип адреса
     * @return заполненная структура, идентифицирующая адрес в справочнике адресов
     */
    AddressValues getPersonAddressInfo(String id, String groupId, String type);

    /**
     * Обрабатывает Адрес проживания.
     *
     * @param module
     *            Модуль, обрабатывающий запрос
     * @param type
     *            Тип адреса
     * @param id
     *            Идентификатор адреса
     * @param groupId
     *            Идентификатор записи, которой принадлежит адрес (личного дела или организации)
     */
    void setAddress(String module, String type, String id, String groupId);

    /**
     * Both ids are needed: the person record and the entry in that person's list of addresses.
     */
    void deletePersonAddress(String personId, String personAddressId);

    /**
     * equal is sent as Checked for the person record given by groupId.
     */
    void setFactAddressEqualRegistration(String groupId, String equal);

    PersonAddressData getPersonAddressData(String personId, String personAddressId);

    /**
     * Looks the addresses up by the organization id, sent as GroupId.
     */
    AddressValues getOrganizationsAddress(String groupId);
    
    /**
     * Редактирвоание справчоника КЛАДР
     * 
     * @param addressId
     *        идентификатор настраиваемго адреса
     * @param level
     *        Уровень адреса
     * @param fieldName
     *        Наименование поля
     * @return результат редактирования
     */
    StimateAsyncResponse<KladrEditResult> beginEditKladr(String addressId, int level, String fieldName);
}
