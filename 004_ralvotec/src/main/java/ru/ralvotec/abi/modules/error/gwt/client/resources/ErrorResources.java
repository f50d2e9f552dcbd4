/*
 * GWT client bundle with one stylesheet, exposed through CSS with the styles already injected into
 * the page.
 */
package ru.ralvotec.abi.modules.error.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

/**
 * Стили модуля ошибок: значок уведомления (есть / нет непрочитанных ошибок) и непрочитанная строка
 * списка ошибок.
 */
public interface ErrorResources extends ClientBundle {

    ErrorResources $ = GWT.create(ErrorResources.class);

    /**
     * Depends on $, which is declared just above it; interface fields initialize in the order they
     * are written.
     */
    ErrorCss CSS = injected(ErrorResources.$.css());

    interface ErrorCss extends CssResource {
        String error();

        String errorEmpty();

        String unreadedErrorRow();
    }

    @Source("errors.css")
    ErrorCss css();

    static ErrorCss injected(ErrorCss css) {
        css.ensureInjected();
        return css;
    }
}
