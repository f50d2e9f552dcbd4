/*
 * Builds a two-field login form whose username and password fields are both required, plus two
 * hidden fixed-value fields. init pre-fills the username and, after the current event, focuses the
 * first field still worth typing in. validate checks both fields. Password renewal is not offered:
 * canRenewExpiredPassword reports false and renewExpiredPassword throws.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class SimpleLoginForm extends CompositeLayout implements LoginForm {

    private TextField userField;
    private PasswordField passwordField;

    public SimpleLoginForm() {
        VerticalLayoutContainer layout = new VerticalLayoutContainer();
        userField = new TextField();
        userField.setName("username");
        userField.setAllowBlank(false);
        userField.ensureDebugId("userField");
        // Width 1 fills the container's full width; height -1 lets the label keep its own computed
        // height.
        layout.add(createStyledFieldLabel(userField, "Пользователь"), new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        passwordField = new PasswordField();
        passwordField.setName("password");
        passwordField.setAllowBlank(false);
        passwordField.ensureDebugId("passwordField");
        layout.add(createStyledFieldLabel(passwordField, "Пароль"), new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        // Fixed name/value pairs placed beside the visible fields; validate ignores them.
        layout.add(new Hidden("type", "db"));
        layout.add(new Hidden("redirectEnabled", "false"));

        initWidget(layout);

    }

    @Override
    public String getUnsecuredToken() {
        // May be null or empty if nothing was entered; init accepts the same value for
        // pre-filling.
        return userField.getValue();
    }

    @Override
    public void init(String unsecuredToken, AsyncCallback<Void> callback) {
        userField.setValue(unsecuredToken);
        // Deferred so focus runs after the current event finishes. With a pre-filled user the
        // caret goes to the password. clearInvalid removes any required-field error mark so an
        // empty field isn't shown red before the user types.
        Scheduler.get().scheduleDeferred(() -> {
            if (Strings.isNullOrEmpty(userField.getValue())) {
                userField.focus();
                userField.clearInvalid();
            } else {
                passwordField.focus();
                passwordField.clearInvalid();
            }
        });
        // Runs synchronously, before the deferred focus command above.
        callback.onSuccess(null);
    }

    @Override
    public boolean validate() {
        // Short-circuits: when the username is invalid the password field is not checked at all.
        return userField.isValid() && passwordField.isValid();
    }

    @Override
    public boolean canRenewExpiredPassword() {
        // Tells callers not to invoke renewExpiredPassword, which throws here.
        return false;
    }

    @Override
    public void renewExpiredPassword(Consumer<String> completeCallback) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps any widget in a caption with the shared right-align style.
     */
    private FieldLabel createStyledFieldLabel(IsWidget widget, String label) {
        FieldLabel retVal = new FieldLabel(widget, label);
        retVal.addStyleName(AbiCommonResources.CSS.alignRight());
        return retVal;
    }

}
