package ru.ralvotec.abi.gateway.audit;

import ru.ralvotec.abi.gateway.audit.model.ObjectsDifference;
import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;

/**
 * Интерфейс вызова методов для работы с подписями
 *
 */
public interface AuditGateway {

    /**
     *
     * @return возвращает идентификатор сохраненной подписи
     */
    String saveSign(String objId, String objType, String notes, String objBase64, String signBase64,
            String token, String options);

    /**
     * Ассинхронный метод возвращающий информацию о подписи
     *
     * @param objectTypeIntName
     *            внутреннее имя типа объекта используемого в протоколе Стимейт Сервер для идентификации объекта
     * @return requestId идентификатор запроса
     */
    StimateAsyncResponse<SignInfo[]> beginGetSignsInfo(String objectId, String objectTypeIntName);

    /**
     * Метод для завершения запроса сформированного в ответ на Ассинхронный метод возвращающий информацию о подписи
     */
    StimateAsyncResponse<SignInfo[]> endGetSignsInfo(Node stimateNode, StimateAsyncCallContext requestAsyncContext);

    /**
     * Жтот метод удаляет подпись емюрсанта для заданного объекта и типа сигнатуры
     *
     * @return requestId идентификатор запроса
     */
    StimateAsyncResponse<Void> beginDeleteSign(String id, String state, String token);

    /**
     * Метод для завершения запроса сформированного в ответ на удаление конкретной подписи
     */
    StimateAsyncResponse<Void> endDeleteSign(Node stimateNode, StimateAsyncCallContext requestAsyncContext);

    /**
     * @return массив байт изображения Манускрипта подписи или самой подписи
     */
    byte[] getSignOrImageStream(String signId, boolean isSign);
    
    /**
     * Метод используемый для отображения истории изменений полей объекта
     * 
     * @return массив информации об изменениях объектов/полей
     */
    ObjectsDifference[] getObjectsDifferences(String signId, String objBase64);

    
    /**
     * Takes no arguments; which notifications are returned depends on the implementation.
     */
    StimateNotification[] getNotifications();
    
    /**
     * The id is a notification id as returned by getNotifications.
     */
    void deleteNotification(String id);
}
