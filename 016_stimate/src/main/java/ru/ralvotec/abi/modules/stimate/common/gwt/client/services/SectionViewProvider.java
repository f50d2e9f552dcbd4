package ru.ralvotec.abi.modules.stimate.common.gwt.client.services;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;

/**
 * Провайдер вьюх страниц
 *
 */

public interface SectionViewProvider {
    /**
     * Возвращает Widget презентации страницы
     * @param section Страницы
     * @param siteItemId Идентификатор элемента сайта
     */
    Widget getView(Section section, String siteItemId);

    /**
     * Ф-я возвращает true, если данная страница представлена этим классом
     * @param section страница
     * @return истина, если представляется
     */
    boolean accepts(Section section);

}
