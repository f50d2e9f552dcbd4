package ru.ralvotec.abi.gateway.refbook;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnParams;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

/**
 * Сервис, предназначенный для получения данных справочников (таблицы, древовидный список, классификатор, журнал).
 *
 */
public interface RefBooksGateway {

    /**
     * Возвращает список всех доступных таблиц по всем модулям.
     *
     * @return массив доступных таблиц.
     */
    List<RefBook> getRefBooks();

    /**
     * Получаем структуру доступных колонок у таблицы, с учетом контекста (filterUUID).
     * Варианты использования функции
     *
     * <pre>references/refbooks/c';getMetaData&target=context;
     * Пример ответа:
     * {@code <ControlReference IconRef="(30)">
     * <DocUUID xmlns="http://schemas.microsoft.com/2003/10/Serialization/" UUID="00002003-1000-0000-0B30-154F965C4F5A" />
     * <Coll TypeId="(1)" Type="Контракты" Name="Действующие контракты" />
     * <MetaData Columns="COMPANY" GridState="MainGrid=COMPANY:#F0=true;NPP:#=30;NAME:#=241;INN:#=97;KPP:#=120&HeaderHeight=24&AutoFitColumns=false&GroupedPanelVisible=true&CanAttachFiles=true&ColPosMap=NAME:0;INN:0;KPP:0;NPP:0"
     * Filter="CounterParties" FilterAllow="CounterParties;PartiesLists;Prices" />
     *</ControlReference>|/control_References:54321</pre>
     *
     * @param filter    строка фильтра в формате локального клиента.
     * @param locale    локаль пользователя.
     * @param module    название модуля.
     * @param reference название таблицы.
     *
     * @return структуры метаданных в формате локального клиента в виде строки.
     */
    String[] getFields(String filter, String locale, String module, String reference);

    /**
     * 'references/refbooks/c';getRefBookMetadata.
     * Получаем структуру колонок классификатора.
     *
     * @param filter строка фильтра в формате локального клиента.
     * @param locale локаль пользователя.
     * @param module название модуля.
     * @param reference название таблицы.
     *
     * @return описатель способа интерфейса.
     */
    RefBookMetadata getRefBookMetadata(String filter, String locale, String module, String reference);

    /**
     * 'references/refbooks/c';getData: Получение данных классификатора.
     *
     * @param filter строка фильтра в формате локального клиента.
     * @param locale локаль пользователя.
     * @param module название модуля.
     * @param reference название таблицы.
     */
    @Deprecated
    int refreshData(String filter, String locale, String module, String reference);

    /**
     * 'references/refbooks/c';getValueColumn: Функция анализа колонок (группировка и суммирование).
     *
     * @param filter    строка фильтра в формате локального клиента.
     * @param locale    локаль пользователя.
     * @param module    название модуля.
     * @param reference название таблицы.
     *
     * @return значение ячеек.
     */
    RecordValue getValueColumn(String filter, String locale, String module, String reference, String columns);

    /**
     * 'references/refbooks/c';getHistory: Получение истории изменений по колонке.
     *
     * @param filter  строка фильтра в формате локального клиента.
     * @param locale  локаль пользователя.
     * @param module  название модуля.
     * @param reference название таблицы.
     *
     * @return список истории изменений.
     */
    RecordSet getHistory(String filter, String locale, String module, String reference, String columns);

    /**
     * 'references/refbooks/c';getParamPanelMetadata: возвращает описание параметров классификатора,
     * используемых при составлении запросов (запрос после обращения к сервису {@link #getFields(String, String, String, String)}).
     *
     * @param filter      строка фильтра в формате локального клиента.
     * @param locale      локаль пользователя.
     * @param contextUUID название таблицы/классификатора.
     * @param module      название модуля.
     *
     * @return описатель способа интерфейса.
     */
    ParamsMetadata getParamPanelMetadata(String filter, String locale, String contextUUID, String module);

    /**
     * 'references/refbooks/c;getDefaultValuePack.
     *
     * @param filter     строка фильтра в формате локального клиента.
     * @param locale     локаль пользователя.
     * @param columnName название колонки.
     *
     * @return варианты выбора для колонки.
     */
    ColumnParams getColumnParams(String filter, String locale, String columnName);
}
