package ru.ralvotec.abi.modules.wiki.services;

import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageFormat;

/**
 * Интерфейс преобразователя Wiki страницы в html, в зависимоти от формата
 */
interface WikiRenderer {
    /**
     * Генерирует Html-вид страницы, в одтветствии с полученными параметрами контекста
     */
    String render(WikiPageEntity page, WikiRenderingContext context);

    /**
     * @return Формат, который обрабатывается данным генератором
     */
    WikiPageFormat getFormat();
}
