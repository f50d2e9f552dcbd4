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
     * @param module  название модуля.
     * @param token   имя обработчика в модуле.
     * @param objtype тип объекта.
     * @param groupId идентификатор группы.
     *
     * @return структуры метаданных в формате локального клиента в виде строки.
     */
    String[] getFields(String module, String token, String objtype, String groupId);

    /**
     * 'references/refbooks/c';getRefBookMetadata.
     * Получаем структуру колонок классификатора.
     *
     * @param sectionId идентификатор раздела.
     * @param module    название модуля.
     * @param objtype   тип объекта.
     * @param groupId   идентификатор группы.
     *
     * @return описатель способа интерфейса.
     */
    RefBookMetadata getRefBookMetadata(String sectionId, String module, String objtype, String groupId);

    /**
     * 'references/refbooks/c';getData: Получение данных классификатора.
     *
     * @param module  название модуля.
     * @param token   имя обработчика в модуле.
     * @param objtype тип объекта.
     * @param groupId идентификатор группы.
     */
    @Deprecated
    int refreshData(String module, String token, String objtype, String groupId);

    /**
     * 'references/refbooks/c';getValueColumn: Функция анализа колонок (группировка и суммирование).
     *
     * @param module  название модуля.
     * @param token   имя обработчика в модуле.
     * @param objtype тип объекта.
     * @param id      идентификатор записи.
     * @param column  название колонки.
     *
     * @return значение ячеек.
     */
    RecordValue getValueColumn(String module, String token, String objtype, String id, String column);

    /**
     * 'references/refbooks/c';getHistory: Получение истории изменений по колонке.
     *
     * @param module  название модуля.
     * @param token   имя обработчика в модуле.
     * @param objtype тип объекта.
     * @param id      идентификатор записи.
     * @param column  название колонки.
     *
     * @return список истории изменений.
     */
    RecordSet getHistory(String module, String token, String objtype, String id, String column);

    /**
     * 'references/refbooks/c';getParamPanelMetadata: возвращает описание параметров классификатора,
     * используемых при составлении запросов (запрос после обращения к сервису {@link #getFields(String, String, String, String)}).
     *
     * @param module  название модуля.
     * @param groupId идентификатор группы.
     * @param path    путь к узлу параметров.
     * @param prm     параметр запроса.
     *
     * @return описатель способа интерфейса.
     */
    ParamsMetadata getParamPanelMetadata(String module, String groupId, String path, String prm);

    /**
     * 'references/refbooks/c;getDefaultValuePack.
     *
     * @param module название модуля.
     * @param docId  идентификатор документа.
     * @param id     идентификатор записи.
     *
     * @return варианты выбора для колонки.
     */
    ColumnParams getColumnParams(String module, String docId, String id);
}
