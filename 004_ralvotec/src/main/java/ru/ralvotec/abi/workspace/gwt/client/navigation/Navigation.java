/*
 * Static router between the browser history fragment and navigation items. init must run before
 * history changes are handled. Each change is parsed into a Token and passed to the first matching
 * before-navigation handler, if any. The token is then resolved in the model, access is checked,
 * and NavigateToViewEvent is fired; a null token fires NavigateDefaultEvent instead. lastToken
 * holds the last token that opened a view. It is written back to history whenever parsing, a
 * handler, lookup or access fails.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation;

import com.google.common.base.Strings;
import com.google.gwt.user.client.History;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateDefaultEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateToViewEvent;

public class Navigation {

    private final static NavigationModel model;
    /**
     * Handlers are consulted in registration order.
     */
    private final static List<BeforeNavigationHandler> beforeNavigationHandlers;
    private static String defaultSiteItemToken;
    /**
     * Stays null until some token reaches an accessible item, and is reset to null by navigation
     * to a null token.
     */
    private static Token lastToken;

    static {
        model = new NavigationModel();
        beforeNavigationHandlers = new ArrayList<>();
        defaultSiteItemToken = AppProperties.get("workspace.navigation.default-token");
        lastToken = null;
    }

    private Navigation() {
    }

    public static void contribute(MappedContribution<String, NavigationItem> config) {
        model.contribute(config);
    }

    public static NavigationModel getModel() {
        return model;
    }

    /**
     * Переход к указанному {@code token}-у.
     *
     * @param token адрес/идентификатор
     * @deprecated используйте {@link #goToToken(Token)}
     */
    @Deprecated
    public static void goToToken(String token) {
        // Pushes the raw string and fires a history event, so this path is handled by the listener
        // added in init.
        History.newItem(token);
    }

    /**
     * Переход к указанному {@code token}-у.
     *
     * @param token адрес/идентификатор
     */
    public static void goToToken(Token token) {
        // Passes fromHistoryEvent as false, so handleNavigation itself pushes the new history
        // entry.
        handleToken(token, false);
    }

    /**
     * Инициализация компонента. Также вызывает обработчики
     * {@link BeforeNavigationHandler#handle(Token, com.google.gwt.user.client.rpc.AsyncCallback)}.
     */
    public static void init() {

        History.addValueChangeHandler(event -> {

            String historyToken = event.getValue();

            // Applies only to an empty fragment while a default is configured. The default
            // replaces the empty entry without a new event and is then nulled, so later empty
            // fragments are not redirected.
            if (!Strings.isNullOrEmpty(defaultSiteItemToken) && Strings.isNullOrEmpty(historyToken)) {
                History.replaceItem(defaultSiteItemToken, false);
                historyToken = defaultSiteItemToken;
                defaultSiteItemToken = null;
            }

            // An empty fragment with no default rolls back to the last token if there is one;
            // otherwise it is ignored.
            if (Strings.isNullOrEmpty(historyToken)) {
                if (lastToken != null) {
                    restoreFromLastToken();
                }
                return;
            }

            Token token = null;
            // On a parse failure the fragment is reverted before the exception is thrown, so the
            // address bar does not keep the bad value.
            try {
                token = Token.fromFragment(historyToken);
            } catch (Throwable e) {
                restoreFromLastToken();
                throw new NavigationException("Parse error for token =[" + historyToken + "]. Restore last used token.", e);
            }
            handleToken(token, true);
        });
    }

    /**
     * Добавление обработчика навигации.
     *
     * @param handler обработчик
     */
    public static void addBeforeNavigationHandler(BeforeNavigationHandler handler) {
        beforeNavigationHandlers.add(handler);
    }

    /**
     * Удаление обработчика навигации.
     *
     * @param handler обработчик
     * @return {@code true} если обработчик был и удален; {@code false} в противном случае
     */
    public static boolean removeBeforeNavigationHandler(BeforeNavigationHandler handler) {
        return beforeNavigationHandlers.remove(handler);
    }

    /**
     * A handler may call back later; navigation continues only on success. On failure, the base
     * failure handling runs first and then the fragment rolls back.
     */
    private static void handleToken(Token token, boolean fromHistoryEvent) {
        BeforeNavigationHandler handler = findBeforeNavigationHandler(token);
        if (handler != null && token != null) {
            handler.handle(token, new BaseAsyncCallback<Void>() {
                @Override
                protected void success(Void empty) {
                    handleNavigation(token, fromHistoryEvent);
                }

                @Override
                protected void failure(Throwable caught) {
                    super.failure(caught);
                    restoreFromLastToken();
                }
            });
        } else {
            handleNavigation(token, fromHistoryEvent);
        }
    }

    private static void handleNavigation(Token token, boolean fromHistoryEvent) {

        // For a null token, lastToken is cleared; a programmatic call pushes an entry, while a
        // history event rewrites the current entry to empty.
        if (token == null) {
            lastToken = null;
            if (!fromHistoryEvent) {
                History.newItem(null, false);
            } else {
                History.replaceItem("", false);
            }
            Application.fire(new NavigateDefaultEvent());
            return;
        }

        // A history event has already changed the URL, so only a programmatic call pushes the
        // fragment, and it does so without firing another event.
        if (!fromHistoryEvent) {
            History.newItem(token.toFragment(), false);
        }

        NavigationItem navigationItem = token != null ? model.findByToken(token) : null;
        if (navigationItem != null && ClientSecurity.get().isAccessible(navigationItem)) {
            lastToken = token;

            // Параметры токена переносятся в элемент навигации без проверки
            if (navigationItem.isDisableCheckTokenParams()) {
                // The item's own token receives a copy of the incoming params map, replacing its
                // previous params.
                navigationItem.getToken().replaceParams(new HashMap<>(token.getParams()));
            }
            Application.fire(new NavigateToViewEvent(navigationItem));
        } else {
            // Not found or not accessible: the fragment reverts. Only the not-found case throws;
            // an inaccessible item is rolled back silently.
            restoreFromLastToken();
            if (navigationItem == null)
                throw new NavigationException("Not found NavigationItem for token =[" + token.toFragment() + "]. Restore last used token.");
        }
    }

    private static BeforeNavigationHandler findBeforeNavigationHandler(Token token) {
        if (token == null)
            return null;
        // The first handler whose accept returns true wins, even if later handlers would also
        // accept.
        return beforeNavigationHandlers.stream()
                .filter(h -> h.accept(token)).findFirst().orElse(null);
    }

    private static void restoreFromLastToken() {
        // Replacing without an event starts no new navigation cycle; with no last token the
        // fragment becomes empty.
        History.replaceItem(lastToken != null ? lastToken.toFragment() : "", false);
    }
}
