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
     * isNew and toOrganization are passed as given; the result is the updated value of the
     * property.
     */
    AddressValue setParamProperty(String addressId, String paramName, String propName, String propValue,
            boolean isNew, boolean toOrganization, String comment);

    /**
     * @param paramName
     *            Код параметра справочника
     * @param paramValue
     *            Код значения параметра
     * @param addressId
     *            Идентификатор адреса
     * @return Возвращает список значений
     */
    RecordValue[] getParamValues(String addressId, String paramName, String paramValue);

    /**
     *
     * @param paramName
     *            Код параметра справочника
     * @return заполненная структура, идентифицирующая адрес в справочнике адресов
     */
    AddressValues getPersonAddressInfo(String personId, String addressId, String paramName);

    /**
     * Обрабатывает Адрес проживания.
     *
     * @param personId
     *            Идентификатор записи в личном деле
     * @param personAddressId
     *            Идентификатор записи адреса из списка записей адреса проживания (содержание сопоставленного справочника адресов)
     * @param bookId
     *            Идентификатор справочника адресов
     * @param stringValue
     *            строка текущего (предыдущего) адреса
     */
    void setAddress(String personId, String personAddressId, String bookId, String stringValue);

    /**
     * Both ids are needed: the person record and the entry in that person's list of addresses.
     */
    void deletePersonAddress(String personId, String personAddressId);

    /**
     * Works on one address entry of the person given by personAddressId.
     */
    void setFactAddressEqualRegistration(String personId, String personAddressId);

    PersonAddressData getPersonAddressData(String personId, String personAddressId);

    /**
     * Looks the addresses up by organization name rather than by id.
     */
    AddressValues getOrganizationsAddress(String orgName);
    
    /**
     * Редактирвоание справчоника КЛАДР
     * 
     * @param bookId
     *        идентификатор настраиваемго адреса
     * @param operation
     *        Операция над текущим справочником
     * @param param
     *        параметр над которым проводится операция редактирвоания
     * @return результат редактирования
     */
    StimateAsyncResponse<KladrEditResult> beginEditKladr(String bookId, int operation, String param);
}
